/*
 * Social apps a user can link; they key MobileUserDetail's maps.
 */
package com.qualeto.model.domain.mobile;

public enum MobileSocialConnectApp {
	SINA, QQ
}
