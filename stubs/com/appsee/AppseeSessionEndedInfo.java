// Stand-in for the Appsee SDK's com.appsee.AppseeSessionEndedInfo (callback argument, carries nothing here).
package com.appsee;

public class AppseeSessionEndedInfo {
}
