// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the answer to a Graph request.
package com.facebook;

public class Response {
}
