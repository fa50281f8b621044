/*
 * Supplies a seven-page pager of daily lunch and dinner specials, from Sunday at position 0 to
 * Saturday at 6. The constructor builds all seven scrollable pages up front from the SpecialsMenu
 * and keeps them in an array. The pager callbacks then only attach and detach those same view
 * objects and never rebuild them. Page count and titles both come from the titles array, whose
 * seven entries must stay aligned with the seven slots in views and with the day switch.
 */
package solmelor.watscookin;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import solmelor.main.R;
import solmelor.ui.textviews.WatTextViewBasic;
import solmelor.ui.textviews.WatTextViewBoldItalic;
import solmelor.ui.viewpagerindicator.TitleProvider;
import solmelor.watscookin.SpecialsMenu.DAYS_OF_WEEK;
import solmelor.watscookin.SpecialsMenu.MEAL;

public class ViewPagerAdapter extends PagerAdapter implements TitleProvider{
    
    /**
     * Index order matches the day switch in the constructor, so titles[0] labels the Sunday page.
     */
    private static String[] titles = new String [] {
        "Sun",
        "Mon",
        "Tues",
        "Wed",
        "Thurs",
        "Fri",
        "Sat"
    };
    
    private ScrollView [] views = new ScrollView[7];
    private final Context context;
    private final SpecialsMenu menu;
    
    public ViewPagerAdapter(Context context, SpecialsMenu menu) {
    	super();
    	this.context = context;
    	this.menu = menu;
    	
    	// Each pass builds one page: a white vertical layout holding a lunch header, the lunch
    	// list, a dinner header and the dinner list, wrapped in a ScrollView so long lists can
    	// scroll.
    	for(int day=0; day<=6; day++ ){
    	ScrollView v = new ScrollView(context);
    	LinearLayout ll = new LinearLayout(context);
    	ll.setBackgroundColor(Color.WHITE);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	WatTextViewBoldItalic lunchHeader = new WatTextViewBoldItalic(context);
		lunchHeader.setText(R.string.wc_lunch_specials);
		WatTextViewBasic lunch = new WatTextViewBasic(context);
		WatTextViewBoldItalic dinnerHeader = new WatTextViewBoldItalic(context);
		dinnerHeader.setText(R.string.wc_dinner_specials);
		WatTextViewBasic dinner = new WatTextViewBasic(context);
		lunchHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		lunch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		dinnerHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		dinner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    	Vector<String> litems = new Vector<String>(0);
    	Vector<String> ditems = new Vector<String>(0);
    	 
    	// Maps the loop index to its day constant; both lists for that day are fetched before
    	// either is rendered.
    	switch(day){ 
    	case 0:
    		litems = menu.getMenu(DAYS_OF_WEEK.SUNDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.SUNDAY, MEAL.DINNER);
    		break;
    	case 1:
    		litems = menu.getMenu(DAYS_OF_WEEK.MONDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.MONDAY, MEAL.DINNER);
    		break;
    	case 2:
    		litems = menu.getMenu(DAYS_OF_WEEK.TUESDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.TUESDAY, MEAL.DINNER);
    		break;
    	case 3:
    		litems = menu.getMenu(DAYS_OF_WEEK.WEDNESDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.WEDNESDAY, MEAL.DINNER);
    		break;
    	case 4:
    		litems = menu.getMenu(DAYS_OF_WEEK.THURSDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.THURSDAY, MEAL.DINNER);
    		break;
    	case 5:
    		litems = menu.getMenu(DAYS_OF_WEEK.FRIDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.FRIDAY, MEAL.DINNER);
    		break;
    	case 6:
    		litems = menu.getMenu(DAYS_OF_WEEK.SATURDAY, MEAL.LUNCH);
    		ditems = menu.getMenu(DAYS_OF_WEEK.SATURDAY, MEAL.DINNER);
    		break;
    	}
    	
    	// A non-empty list becomes one line per item, each prefixed with a dash, e.g.
    	// ["Soup","Salad"] gives "-Soup\n-Salad\n"; an empty list shows the short no-specials
    	// string instead.
    	if(litems.size() != 0){
    		String items = ""; 
    		for(String item: litems){ items+="-"+item+"\n"; }
    		lunch.setText(items);
    	}else{
    		lunch.setText(R.string.wc_no_specials_small);
    	}

    	if(ditems.size() != 0){
    		String items = "";
    		for(String item: ditems){ items+="-"+item+"\n"; }
        	dinner.setText(items);
    	}else{
    		dinner.setText(R.string.wc_no_specials_small);
    	}
    	
    	//Add the views to the linear layout
    	ll.addView(lunchHeader);
    	ll.addView(lunch);
    	ll.addView(dinnerHeader);
    	ll.addView(dinner);
    	
    	//Add the linear layout to the scroll view
    	v.addView(ll);
    	
    	//save the scroll view in to the array
    	views[day] = v;
    	}
    }

    /**
     * Position must be 0 to 6, the range getCount reports.
     */
    @Override
    public String getTitle(int posistion) {  
    	return titles[posistion];
 
}

	/**
	 * Detaches the page from the pager while it stays in views, so a later instantiateItem can
	 * attach the same ScrollView again; a view can have only one parent, so this removal has to
	 * happen before it is re-added.
	 */
	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
		
	}

	@Override
	public void finishUpdate(View arg0) {

	}

	@Override
	public int getCount() {
		return titles.length;
	}

	/**
	 * The returned key is the ScrollView itself, which is why isViewFromObject can compare with
	 * equals.
	 */
	@Override
	public Object instantiateItem(View pager, int position) {
		 ((ViewPager) pager).addView(views[position], 0);
		return views[position];
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {

		
	}

	/**
	 * Returning null means no pager state is saved, and restoreState ignores whatever it is given.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
		
	}
}
