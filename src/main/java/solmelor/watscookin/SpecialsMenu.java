/*
 * Stores lunch and dinner specials for each weekday in two seven-slot lists of food lists, where
 * slots 0 to 6 follow the DAYS_OF_WEEK order from Sunday to Saturday. The constructor fills every
 * slot with an empty list, which getMenu, noSpecials and toString rely on when they index into the
 * slots. addFoodItem appends through getMenu, which returns the live inner list, so items added
 * either way show up in later reads.
 */
package solmelor.watscookin;

import java.util.Vector;

public class SpecialsMenu {
	public enum MEAL {
		LUNCH, DINNER
	};

	public enum DAYS_OF_WEEK {
		SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
	};

	/**
	 * The 7 is only an initial capacity; the slots exist only after the constructor adds them.
	 */
	Vector<Vector<String>> lunchMenus = new Vector<Vector<String>>(
			7);
	Vector<Vector<String>> dinnerMenus = new Vector<Vector<String>>(
			7);

	public SpecialsMenu() {
		for (int i = 0; i < 7; i++) {
			lunchMenus.add(new Vector<String>(0));
			dinnerMenus.add(new Vector<String>(0));
		}
	}

	/**
	 * Duplicates are kept, and items stay in the order they were added.
	 */
	public void addFoodItem(DAYS_OF_WEEK dayOfWeek, MEAL meal, String food) {
		getMenu(dayOfWeek, meal).add(food);
	}

	/**
	 * Every day and meal pair is covered, so for non-null arguments the result is never null. The
	 * caller gets the stored list itself, so changing it changes the menu.
	 */
	public Vector<String> getMenu(DAYS_OF_WEEK dayOfWeek, MEAL meal) {
		Vector<String> retMenu = null;
		switch (dayOfWeek) {
		case SUNDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(0);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(0);
				break;
			}
			break;
		case MONDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(1);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(1);
				break;
			}
			break;
		case TUESDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(2);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(2);
				break;
			}
			break;
		case WEDNESDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(3);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(3);
				break;
			}
			break;
		case THURSDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(4);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(4);
				break;
			}
			break;
		case FRIDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(5);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(5);
				break;
			}
			break;
		case SATURDAY:
			switch (meal) {
			case LUNCH:
				retMenu = lunchMenus.elementAt(6);
				break;
			case DINNER:
				retMenu = dinnerMenus.elementAt(6);
				break;
			}
			break;
		}
		return retMenu;
	}
	
	/**
	 * True only when all fourteen lists are empty. The scan stops at the first day that has any
	 * lunch or dinner item.
	 */
	public boolean noSpecials() {
		boolean retVal = true;
		for (int i = 0; i < 7; i++) {
			if (lunchMenus.elementAt(i).size() != 0 || dinnerMenus.elementAt(i).size() != 0) {
				retVal = false;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Prints the lunch section and then the dinner section, with every day header present even
	 * when that day is empty. For example, a single Monday lunch item "Soup" gives
	 * "-LUNCH-\nSUNDAY:\nMONDAY:\nSoup\nTUESDAY:\n..." and so on.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("-LUNCH-\n");
		
		sb.append("SUNDAY:\n");
		for (String i : lunchMenus.elementAt(0)) {
			sb.append(i + "\n");
		}
		sb.append("MONDAY:\n");
		for (String i : lunchMenus.elementAt(1)) {
			sb.append(i + "\n");
		}
		sb.append("TUESDAY:\n");
		for (String i : lunchMenus.elementAt(2)) {
			sb.append(i + "\n");
		}
		sb.append("WEDNESDAY:\n");
		for (String i : lunchMenus.elementAt(3)) {
			sb.append(i + "\n");
		}
		sb.append("THURSDAY:\n");
		for (String i : lunchMenus.elementAt(4)) {
			sb.append(i + "\n");
		}
		sb.append("FRIDAY:\n");
		for (String i : lunchMenus.elementAt(5)) {
			sb.append(i + "\n");
		}
		sb.append("SATURDAY:\n");
		for (String i : lunchMenus.elementAt(6)) {
			sb.append(i + "\n");
		}
		
		sb.append("-DINNER-\n");
		
		sb.append("SUNDAY:\n");
		for (String i : dinnerMenus.elementAt(0)) {
			sb.append(i + "\n");
		}
		sb.append("MONDAY:\n");
		for (String i : dinnerMenus.elementAt(1)) {
			sb.append(i + "\n");
		}
		sb.append("TUESDAY:\n");
		for (String i : dinnerMenus.elementAt(2)) {
			sb.append(i + "\n");
		}
		sb.append("WEDNESDAY:\n");
		for (String i : dinnerMenus.elementAt(3)) {
			sb.append(i + "\n");
		}
		sb.append("THURSDAY:\n");
		for (String i : dinnerMenus.elementAt(4)) {
			sb.append(i + "\n");
		}
		sb.append("FRIDAY:\n");
		for (String i : dinnerMenus.elementAt(5)) {
			sb.append(i + "\n");
		}
		sb.append("SATURDAY:\n");
		for (String i : dinnerMenus.elementAt(6)) {
			sb.append(i + "\n");
		}

		return sb.toString();
	}
}
