/*
 * Holds a Facebook profile as strings, each setter turning a null input into an empty string;
 * getters return null only for fields never set. Gender and email are cast to String, the verified
 * flag is converted with toString, and the city is taken from the location's name.
 */
package com.privavo.android.app.facebook;

import com.facebook.model.GraphPlace;

public class FacebookUser
{
	private String id;
	private String userName;
	private String gender;
	private String birthday;
	private String email;
	private String isEmailVerified;
	private String city;

	public void setId(String id)
	{
		this.id = id == null ? "" : id;
	}

	public String getId()
	{
		return this.id;
	}

	public void setUserName(String userName)
	{
		this.userName = userName == null ? "" : userName;
	}

	public String getUserName()
	{
		return this.userName;
	}

	public void setGender(Object gender)
	{
		// A non-null value that is not a String throws ClassCastException here.
		this.gender = gender == null ? "" : (String) gender;
	}

	public String getGender()
	{
		return this.gender;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday == null ? "" : birthday;
	}

	public String getBirthday()
	{
		return this.birthday;
	}

	public void setEmail(Object email)
	{
		this.email = email == null ? "" : (String) email;
	}

	public String getEmail()
	{
		return this.email;
	}

	public void setIsEmailVerified(Object isEmailVerified)
	{
		this.isEmailVerified = isEmailVerified == null ? "" : isEmailVerified.toString();
	}

	public String getIsEmailVerified()
	{
		return this.isEmailVerified;
	}

	public void setCity(GraphPlace location)
	{
		this.city = location == null ? "" : extractCityFromLocation(location);
	}

	public String getCity()
	{
		return this.city;
	}

	/**
	 * Extract city name from Location object
	 * 
	 * @param location
	 *            - place in Facebook
	 * @return city name as string
	 */
	private String extractCityFromLocation(GraphPlace location)
	{
		// Keeps the text before the first comma: "Berlin, Germany" gives "Berlin", ",Germany"
		// gives an empty string, and a missing name gives an empty string.
		String name = (String) location.getProperty("name");
		if (name == null)
		{
			return "";
		}

		if (name.contains(","))
		{
			return name.split(",")[0];
		}

		return name;
	}
}
