/*
 * Mutable holder pairing an int icon value with a title string.
 */
package com.tellalor.paintify;

public class ItemDetails {

	public int icon;
	public String title;
	
	/**
	 * Leaves icon zero and title null until assigned.
	 */
	public ItemDetails()
	{
		
	}
	
	public ItemDetails(int icon, String title)
	{
		super();
		this.icon = icon;
		this.title = title;
	}
}
