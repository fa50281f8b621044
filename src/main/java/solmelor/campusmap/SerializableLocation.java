/*
 * Holds a map point in integer microdegrees with its title, snippet and id in Serializable form,
 * and rebuilds a CampusOverlayItem from them on demand.
 */
package solmelor.campusmap;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

public class SerializableLocation implements Serializable
{
	private static final long serialVersionUID = -5660618421960925264L;
	private int latitudeE6_;
	private int longitudeE6_;
	private String title_;
	private String snippet_;
	private String id_;
	public String getTitle()
	{
		return title_;
	}
	public String getSnippet()
	{
		return snippet_;
	}
	public int getLatitudeE6()
	{
		return latitudeE6_;
	}
	public int getLongitudeE6()
	{
		return longitudeE6_;
	}
	public SerializableLocation(int latitudeE6, int longitudeE6, String title,
			String snippet, String id)
	{
		latitudeE6_ = latitudeE6;
		longitudeE6_ = longitudeE6;
		title_ = title;
		snippet_ = snippet;
		id_ = id;
	}
	/**
	 * Without an explicit id the title is used as the id, so two locations with equal titles get
	 * equal ids.
	 */
	public SerializableLocation(int latitudeE6, int longitudeE6, String title,
			String snippet)
	{
		latitudeE6_ = latitudeE6;
		longitudeE6_ = longitudeE6;
		title_ = title;
		snippet_ = snippet;
		id_ = title;
	}
	public CampusOverlayItem toOverlayItem()
	{
		return new CampusOverlayItem(new GeoPoint(latitudeE6_, longitudeE6_), title_, snippet_, id_);
	}
}
