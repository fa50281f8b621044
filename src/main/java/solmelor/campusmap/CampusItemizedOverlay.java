/*
 * Keeps a list of CampusOverlayItems as map markers and reports taps on them. Every addition calls
 * populate, so the ItemizedOverlay base reloads its items through size and createItem. A tap opens
 * a dialog with the item's title, snippet and additional info. The dialog's two buttons pass the
 * item to a DirectionsListener as directions to it or from it.
 */
package solmelor.campusmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

import solmelor.main.R;
import solmelor.ui.alertdialog.WatAlertDialogBuilder;

public class CampusItemizedOverlay extends ItemizedOverlay<CampusOverlayItem> {
	private Context context_;
	private ArrayList<CampusOverlayItem> overlayItems_ = new ArrayList<CampusOverlayItem>();
	private DirectionsListener directionsListener_;

	public CampusItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom sets the marker's bounds so that its bottom centre sits on the item's
		// point.
		super(boundCenterBottom(defaultMarker));
		populate();
	}

	public CampusItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		context_ = context;
		populate();
	}

	public void setContext(Context context) {
		context_ = context;
	}

	interface DirectionsListener {
		void onDirectionsToClicked(CampusOverlayItem item);

		void onDirectionsFromClicked(CampusOverlayItem item);
	}

	public void setToggleDirectionsListener(DirectionsListener directionsListener) {
		directionsListener_ = directionsListener;
	}

	/**
	 * Returns the list itself; items added to it directly skip the populate call that
	 * addOverlayItem makes.
	 */
	public ArrayList<CampusOverlayItem> getOverlays() {
		return overlayItems_;
	}

	@Override
	protected CampusOverlayItem createItem(int i) {
		return overlayItems_.get(i);
	}

	@Override
	public int size() {
		return overlayItems_.size();
	}

	/**
	 * populate must follow every change so the base's item count matches size().
	 */
	public void addOverlayItem(CampusOverlayItem overlay) {
		overlayItems_.add(overlay);
		populate();
	}

	@Override
	protected boolean onTap(int index) {
		CampusOverlayItem item = overlayItems_.get(index);
		// Without a context no dialog appears, yet true is still returned, so the tap counts as
		// handled.
		if (context_ != null) {
			final AlertDialog.Builder dialog = new WatAlertDialogBuilder(context_, R.layout.map_item_alert_scroll_view);
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet() + "\n" + item.getAdditionalInfo());
			// One listener serves both buttons and tells them apart by the which argument.
			DialogInterface.OnClickListener dialogClickListener = new DirectionsButtonListener(item);
			dialog.setPositiveButton(context_.getText(R.string.map_directions_to), dialogClickListener)
					.setNegativeButton(context_.getText(R.string.map_directions_from), dialogClickListener);
			dialog.show();
		}
		return true;
	}

	private class DirectionsButtonListener implements DialogInterface.OnClickListener {

		private CampusOverlayItem item_;

		public DirectionsButtonListener(CampusOverlayItem item) {
			item_ = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With no listener set, pressing a button only closes the dialog.
			if (directionsListener_ != null) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
						directionsListener_.onDirectionsToClicked(item_);
						break;
				case DialogInterface.BUTTON_NEGATIVE:
						directionsListener_.onDirectionsFromClicked(item_);
						break;
				default:
						break;
				}
			}
		}
	}
}
