// Stand-in for the AppLovin SDK's configuration handed to its start listener
// (com.applovin.sdk.AppLovinSdkConfiguration); the code reads none of it.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
