/*
 * Three ad levels, each with a numeric priority matched against AdConfig level lists and a label.
 */
package com.velvotor.matrixvpn.Ads_Module;

enum AdPriority {
    LEVEL_1(1, "First Priority"),
    LEVEL_2(2, "Second Priority"),
    LEVEL_3(3, "Third Priority");

    Integer priority;
    String label;
    AdPriority(Integer priority, String label){
        this.priority=priority;
        this.label= label;
    }
}
