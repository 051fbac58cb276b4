// Stand-in for Firebase JobDispatcher's JobParameters; the app reads nothing from it.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
