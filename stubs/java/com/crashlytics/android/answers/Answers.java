/*
 * Stand-in for Crashlytics' Answers kit (com.crashlytics.android.answers.Answers). Plain: the service can't
 * run here.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
