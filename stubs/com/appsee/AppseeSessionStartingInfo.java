// Stand-in for the Appsee SDK's com.appsee.AppseeSessionStartingInfo (callback argument, carries nothing here).
package com.appsee;

public class AppseeSessionStartingInfo {
}
