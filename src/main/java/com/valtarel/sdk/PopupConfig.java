package com.valtarel.sdk;

import java.io.Serializable;

/**
 * Class PopupConfig
 *
 */
public class PopupConfig implements Serializable{
    
	private static PopupConfig instance   = null;		//class instance

	private static Boolean mPopupState = false;         //Activity Popup State
    private static String mstrPackName = "";		    //Activity Name
    private static String mstrTitleName = "";		    //Push Title Name
}
