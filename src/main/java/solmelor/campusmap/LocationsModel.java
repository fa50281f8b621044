/*
 * Process-wide singleton that holds each map layer's overlay keyed by filter, plus loading flags
 * so the same fetch is not started twice. Building, lot and vendor overlays come from background
 * fetchers. Their completion callbacks store the overlay, clear the flag and notify the update
 * listener. Food services are built synchronously. Visitor and other lots share one fetch, tracked
 * and reported under the lots key. The update listener must be set before open or openOverlay,
 * because it is called without a null check.
 */
package solmelor.campusmap;

import android.content.Context;

import java.util.EnumMap;
import java.util.List;

import solmelor.main.R;

public class LocationsModel {

/**
 * Drawable resource id used for the food service markers.
 */
private static int FOOD_SERVICES_MARKER = R.drawable.gmarker_purple;

	public static enum FILTER {
		/**
		 * lots is not an overlay key; it names the shared loading flag and notification for both
		 * lot layers.
		 */
		buildings, visitor_lots, other_lots, lots, vendors, food_services,
		none
	};
		
	private static Context context_;
	/**
	 * Created eagerly; getInstance only swaps the static context.
	 */
	private static LocationsModel instance_ = new LocationsModel();
	
	private BuildingsFetcher buildingsFetcher_;
	private List<SerializableLocation> buildingsList_;
	private LotsFetcher lotsFetcher_;
	private VendorsFetcher vendorsFetcher_;
	/**
	 * A filter has no entry until its load completes.
	 */
	private EnumMap<FILTER, CampusItemizedOverlay> overlays_;
	/**
	 * A missing entry means that layer is not loading.
	 */
	private EnumMap<FILTER, Boolean> loadingOverlays_;
	private LocationModelUpdateListener updateListener_;
	private ParkingInfoModel parkingInfoModel_;
	
	public interface LocationModelUpdateListener {
		public void onLocationModelUpdate(FILTER filter, boolean success);
	}
	
	private LocationsModel() {
		this.overlays_ = new EnumMap<FILTER, CampusItemizedOverlay>(FILTER.class);
		this.loadingOverlays_ = new EnumMap<FILTER, Boolean>(FILTER.class);
		this.parkingInfoModel_ = new ParkingInfoModel();
	}
	
	public static LocationsModel getInstance(Context context) {
		LocationsModel.context_ = context;
		return instance_;
	}
	
	public CampusItemizedOverlay getLocationOverlay(FILTER filter) {
		return this.overlays_.get(filter);
	}

	public boolean isOverlayLoading(FILTER filter) {
		// Both lot layers come from one fetch, e.g. asking about visitor_lots while a LotsFetcher
		// runs checks the lots flag and returns true.
		if (filter == FILTER.visitor_lots || filter == FILTER.other_lots) {
			filter = FILTER.lots;
		}
		if (this.loadingOverlays_.containsKey(filter)) {
			return this.loadingOverlays_.get(filter);
		} else {
			return false;
		}
	}
	
	public void setUpdateListener(LocationModelUpdateListener updateListener) {
		this.updateListener_ = updateListener;
	}

	public List<SerializableLocation> getBuildingsList() {
		return this.buildingsList_;
	}
	/**
	 * Starts every layer; each load is skipped if it is already present or in progress.
	 */
	public void open() {
		loadBuildingOverlay();
		loadLotsOverlays();
		loadVendorsOverlay();
		loadFoodServicesOverlay();
	}

	public void openOverlay(FILTER filter) {
		// Filters without a case, such as buildings, do nothing here; buildings load only through
		// open.
		switch(filter){
		case visitor_lots:
			loadLotsOverlays();
			break;
		case other_lots:
			loadLotsOverlays();
			break;
		case vendors:
			loadVendorsOverlay();
			break;
		case food_services:
			loadFoodServicesOverlay();
			break;
		}
	}


	private void loadBuildingOverlay () {
		// Buildings are considered loaded once their list exists, not their overlay.
		if (this.buildingsList_ == null && !this.isOverlayLoading(FILTER.buildings)) {
			this.loadingOverlays_.put(FILTER.buildings, true);
			this.buildingsFetcher_ = new BuildingsFetcher(context_,
					new LocationsFetcher.LocationsFetcherOnCompleteListener() {
						public void onLocationsFetcherUpdate(boolean success) {
							// Runs on failure too, storing whatever the fetcher holds; the flag is
							// cleared either way, so a later open retries while the list is still
							// null.
							overlays_.put(FILTER.buildings, buildingsFetcher_.getOverlay());
							buildingsList_ = buildingsFetcher_
							.getSerializableList();
							loadingOverlays_.put(FILTER.buildings, false);
							updateListener_.onLocationModelUpdate(FILTER.buildings, success);
						}
					});
			this.buildingsFetcher_.execute();
		}
		return;
	}
	
	private void loadLotsOverlays () {
		CampusItemizedOverlay visitorLotsOverlay = getLocationOverlay(FILTER.visitor_lots);
		CampusItemizedOverlay otherLotsOverlay = getLocationOverlay(FILTER.other_lots);
		// Only when both lot overlays exist are they reused. If just one exists, a new fetch
		// replaces both.
		if(visitorLotsOverlay != null && otherLotsOverlay != null) {
			visitorLotsOverlay.setContext(context_);
			otherLotsOverlay.setContext(context_);
			// Reused overlays are rebound to the latest context and reported as a success without
			// fetching.
			this.updateListener_.onLocationModelUpdate(FILTER.lots, true);
		} else if (!this.isOverlayLoading(FILTER.lots)) {
			this.loadingOverlays_.put(FILTER.lots, true);
			this.lotsFetcher_ = new LotsFetcher(context_,
					new LocationsFetcher.LocationsFetcherOnCompleteListener() {
						public void onLocationsFetcherUpdate(boolean success) {
							overlays_.put(FILTER.visitor_lots, lotsFetcher_.getVisitorLotsOverlay());
							overlays_.put(FILTER.other_lots, lotsFetcher_.getOtherLotsOverlay());
							loadingOverlays_.put(FILTER.lots, false);
							updateListener_.onLocationModelUpdate(FILTER.lots, success);
						}
					}, this.parkingInfoModel_);
			this.lotsFetcher_.execute();
		}
		return;
	}
	
	private void loadVendorsOverlay() {
		CampusItemizedOverlay vendorsOverlay = getLocationOverlay(FILTER.vendors);
		if (vendorsOverlay == null) {
			if (!this.isOverlayLoading(FILTER.vendors)) {
				this.loadingOverlays_.put(FILTER.vendors, true);
				this.vendorsFetcher_ = new VendorsFetcher(context_,
						new LocationsFetcher.LocationsFetcherOnCompleteListener() {
							public void onLocationsFetcherUpdate(boolean success) {
								overlays_.put(FILTER.vendors, vendorsFetcher_.getOverlay());
								loadingOverlays_.put(FILTER.vendors, false);
								updateListener_.onLocationModelUpdate(FILTER.vendors, success);
							}
						});
				this.vendorsFetcher_.execute();
			}
		} else {
			// Reuses the stored overlay, rebinding it to the current context and reporting
			// success.
			vendorsOverlay.setContext(context_);
			this.updateListener_.onLocationModelUpdate(FILTER.vendors, true);
		}
		return;
	}

	private void loadFoodServicesOverlay() {
		CampusItemizedOverlay foodServicesOverlay = getLocationOverlay(FILTER.food_services);
		if (foodServicesOverlay == null) {
		// Built on the calling thread, so no loading flag is needed.
		foodServicesOverlay = 
			FoodServicesOverlayProvider.newFoodServicesOverlay(
					context_.getResources().getDrawable(FOOD_SERVICES_MARKER),
					context_);
			this.overlays_.put(FILTER.food_services, foodServicesOverlay);
		} else {
			foodServicesOverlay.setContext(context_);
		}
		// Reported as a success whether the overlay was just built or reused.
		this.updateListener_.onLocationModelUpdate(FILTER.food_services, true);
		return;
	}
}
