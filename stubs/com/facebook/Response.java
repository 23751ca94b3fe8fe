/* Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt here). */
package com.facebook;

/**
 * Empty here, while the SDK's Response carries the error and graph object.
 */
public class Response {
}
