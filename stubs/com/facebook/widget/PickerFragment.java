// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a list of checkable items whose
// selection changes are reported to a listener.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class PickerFragment<T> extends Fragment {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(PickerFragment<?> fragment);
    }

    private OnSelectionChangedListener mListener;
    private final List<T> mItems = new ArrayList<T>();
    private ListView mListView;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mListener = listener;
    }

    /**
     * This does nothing in this stub, unlike the Facebook SDK picker, which shows or hides its
     * title bar with the Done button.
     */
    public void setShowTitleBar(boolean showTitleBar) {
    }

    public abstract void loadData(boolean forceReload);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null)
                    mListener.onSelectionChanged(PickerFragment.this);
            }
        });
        return mListView;
    }

    protected void setItems(List<T> items) {
        mItems.clear();
        mItems.addAll(items);
        if (mListView != null)
            mListView.setAdapter(new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mItems));
    }

    public List<T> getSelection() {
        List<T> selection = new ArrayList<T>();
        if (mListView != null) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mListView.isItemChecked(i))
                    selection.add(mItems.get(i));
            }
        }
        return selection;
    }
}
