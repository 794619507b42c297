// Stand-in for the Appsee SDK's com.appsee.AppseeSessionStartedInfo (callback argument, carries nothing here).
package com.appsee;

public class AppseeSessionStartedInfo {
}
