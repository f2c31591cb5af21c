/*
 * Lets a cascade attach itself to a target object, or detach with null.
 */
package com.brivorio.android.lepton;

public interface GlobeLatticeCascadeElement {

	void setCascade(GlobeLatticeCascade cascade);

}
