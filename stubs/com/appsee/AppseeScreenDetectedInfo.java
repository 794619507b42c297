// Stand-in for the Appsee SDK's com.appsee.AppseeScreenDetectedInfo (callback argument, carries nothing here).
package com.appsee;

public class AppseeScreenDetectedInfo {
}
