/* Stand-in for the Facebook SDK's Response: an empty marker passed to request callbacks. */
package com.facebook;

public class Response {
}
