// Stand-in for the Appsee SDK's com.appsee.AppseeSessionEndingInfo (callback argument, carries nothing here).
package com.appsee;

public class AppseeSessionEndingInfo {
}
