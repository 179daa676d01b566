/*
 * Renders one tutorial page from its arguments: an icon, a heading, a description, and a button
 * whose text colour comes from the bundle. Without arguments, the inflated layout is returned
 * unchanged.
 */
package eu.lanvadex.app.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.lanvadex.app.R;

public class TutorialPageFragment extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater theInflater, ViewGroup theContainer, Bundle savedInstanceState) {
		View view = theInflater.inflate(R.layout.fragment_tutorial_page, theContainer, false);
		
		Bundle b = getArguments();
		// Arguments come from TutorialPagerAdapter.getItem, and the fragment manager keeps them
		// across recreation, so a restored page shows the same content.
		if (b != null) {
			ImageView icon = (ImageView) view.findViewById(R.id.tutorial_page_icon);
			TextView heading = (TextView) view.findViewById(R.id.tutorial_page_heading);
			TextView description = (TextView) view.findViewById(R.id.tutorial_page_description);
			Button button = (Button) view.findViewById(R.id.tutorial_page_button);
			
			icon.setImageResource(b.getInt("icon"));
			heading.setText(b.getString("heading"));
			description.setText(b.getString("description"));
			button.setText(b.getString("button"));
			button.setTextColor(b.getInt("textColor"));
		}
		
		return view;
	}

}
