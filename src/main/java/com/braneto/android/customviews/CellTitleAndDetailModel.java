/*
 * Pairs a title string with a detail string in package-visible fields.
 */
package com.braneto.android.customviews;

public class CellTitleAndDetailModel {
    String title;
    String detail;

    public CellTitleAndDetailModel(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }
}
