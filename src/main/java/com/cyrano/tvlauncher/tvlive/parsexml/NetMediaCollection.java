/*
 * Wraps a growable list of NetMedia items that the constructor starts empty; toString joins each
 * item's own text with no separator between them.
 */
package com.cyrano.tvlauncher.tvlive.parsexml;

import java.util.ArrayList;

public class NetMediaCollection {
	private ArrayList<NetMedia> netMediaList = null;

	public NetMediaCollection() {
		netMediaList = new ArrayList<NetMedia>();
	}
	
	public String toString(){
		 StringBuffer buffer = new StringBuffer();
		 for(int i=0; i < netMediaList.size(); ++i)
			 buffer.append(netMediaList.get(i).toString());
		 
		 return buffer.toString();
	 }

	/**
	 * Returns the field itself, so changes the caller makes to the list show up in this
	 * collection.
	 */
	public ArrayList<NetMedia> getNetMediaList() {
		return netMediaList;
	}

	/**
	 * The list must not be null, because toString calls size on it.
	 */
	public void setNetMediaList(ArrayList<NetMedia> netMediaList) {
		this.netMediaList = netMediaList;
	}

}
