package com.lorrenex.home;

/** Placeholder for the old right-hand category pane; QuanSouSuoActivity only constructs it. */
public class RightCateActivity {
}
