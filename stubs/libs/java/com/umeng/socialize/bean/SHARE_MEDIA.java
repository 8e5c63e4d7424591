// Stands in for the Umeng share SDK's SHARE_MEDIA, the platforms a share goes to. The app names no
// platform (it only passes them through UMShareListener), so none are listed.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
}
