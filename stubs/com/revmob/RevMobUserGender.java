/* Stand-in for the ad service's user genders. */
package com.revmob;

public enum RevMobUserGender {
	MALE, FEMALE, UNDEFINED
}
