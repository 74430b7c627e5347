/*
 * Holds the package name and class name of one running activity as a pair, built by
 * PHLib.currentActivity and read through two getters.
 */
package com.lorvevan.gmateon.co;

public class AppData {
    private String pkgName;         //패키지명
    private String activityName;    //액티비티명(프로세스명)
    
    public AppData(String pkgName, String activityName) {
        this.pkgName = pkgName;
        this.activityName = activityName;
    }
    
    public String getPkgName() {
        return pkgName;
    }
    
    public String getActivityName() { return activityName; }
}
