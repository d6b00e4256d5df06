/*
 * Keeps a selected calendar day within optional earliest and latest bounds and draws it as a month
 * grid with a title row, a weekday row and day cells. The constructor and setDate read day, month
 * and year from fixed character positions, the same layout getDateText writes back. computeSizes
 * must run before paint or handlePointer because both depend on the cell and row sizes it sets.
 * Key presses and taps move the selection by a day, a week or a month, and each change ends in
 * setTime or setDate so that selectedTime and calendar stay in step. A second Calendar serves as
 * shared scratch space for parsing bounds, finding the first weekday, painting and hit testing.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class DatePicker {
	/**
	 * Indexed by Calendar.MONTH, which starts at 0; paint ellipsizes the entry so it fits beside
	 * the year.
	 */
	public static String[] MONTH_NAMES = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	/**
	 * Monday-first; paint shows a Sunday-first week by drawing entry 6 in column 0 and entry c-1
	 * in column c.
	 */
	public static String[] DAY_NAMES = {"M", "T", "W", "T", "F", "S", "S"};
	/**
	 * Milliseconds of the selection; shiftDay steps from it and handlePointer compares a tapped
	 * day with it to detect a repeat tap.
	 */
	private long selectedTime;
	/**
	 * Holds the selected date; paint, getDateText and handleKey read its day, month and year
	 * fields.
	 */
	private Calendar calendar;
	/**
	 * Scratch calendar shared by parseDate, firstDayOfWeek, paint and handlePointer; each of them
	 * overwrites it, so no value survives between calls.
	 */
	private Calendar tempCalendar;
	/**
	 * Pixel sizes that stay zero until computeSizes runs.
	 */
	private int cellWidth;
	private int rowHeight;
	private int digitWidth;
	/**
	 * Latest and earliest allowed instants in milliseconds; 0 means no bound, which is why every
	 * check tests for 0L first.
	 */
	private long maxDate;
	private long minDate;

	/**
	 * A null or blank selected string means the current moment. tempCalendar copies the selection
	 * before the bounds are parsed, so the bounds keep the selection's time of day and compare
	 * with it by date alone; it must exist before parseDate is called.
	 */
	public DatePicker(String selected, String latest, String earliest) {
		this.calendar = Calendar.getInstance();

		if ((selected == null) || (selected.trim().length() == 0))
			setTime(new Date());
		else {
			setDate(selected);
		}
		this.tempCalendar = Calendar.getInstance();
		this.tempCalendar.setTime(this.calendar.getTime());

		if (latest != null) {
			this.maxDate = parseDate(latest);
			// A selection after the latest bound is pulled back to it; the earliest check runs
			// second, so when both apply the earliest bound is the one kept.
			if (this.maxDate < this.selectedTime) {
				setDate(latest);
			}
		}
		if (earliest != null) {
			this.minDate = parseDate(earliest);
			if (this.minDate > this.selectedTime)
				setDate(earliest);
		}
	}

	public void computeSizes()
	{
		// digitWidth is the width of a two-digit day label.
		this.digitWidth = UJC.currentStyle.defaultFont.stringWidth("88");

		this.cellWidth = (this.digitWidth + 3);
		// Cells widen to a seventh of the screen when seven of them fit, then are capped at twice
		// digitWidth; e.g. digitWidth 14 on a 240 px screen gives 17, widened to 34, capped at 28.
		if (this.cellWidth * 7 <= BrowserCanvas.screenWidth) {
			this.cellWidth = (BrowserCanvas.screenWidth / 7);
		}

		if (this.cellWidth > 2 * this.digitWidth) {
			this.cellWidth = (2 * this.digitWidth);
		}

		// One pixel of spacing per row, plus one more outside compact mode.
		this.rowHeight = (UJC.currentStyle.defaultFont.getHeight() + 1);

		if (!UJC.compactMode)
			this.rowHeight += 1;
	}

	/**
	 * Formats the selection as zero-padded dd/mm/yyyy, the fixed positions setDate and parseDate
	 * read; e.g. day 5 of MONTH 2 gives "05/03/" followed by the year.
	 */
	public String getDateText()
	{
		StringBuffer stringBuffer = new StringBuffer();
		int part = this.calendar.get(Calendar.DAY_OF_MONTH);
		if (part < 10) {
			stringBuffer.append(0);
		}

		stringBuffer.append(part);
		stringBuffer.append('/');
		// Calendar.MONTH is zero-based, hence the +1.
		part = this.calendar.get(Calendar.MONTH) + 1;
		if (part < 10) {
			stringBuffer.append(0);
		}

		stringBuffer.append(part);
		stringBuffer.append('/');
		stringBuffer.append(this.calendar.get(Calendar.YEAR));
		return stringBuffer.toString();
	}

	/**
	 * Draws three bands below the header: title, weekday names and day grid; each translate lets a
	 * band draw from y 0. Needs computeSizes to have run first.
	 */
	public void paint(Graphics graphics)
	{
		graphics.setClip(0, UJC.currentStyle.headerHeight, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - UJC.currentStyle.footerHeight - UJC.currentStyle.headerHeight);

		graphics.translate(0, UJC.currentStyle.headerHeight);

		graphics.setColor(UJC.currentStyle.headerBackColor);
		graphics.fillRect(0, 0, BrowserCanvas.screenWidth, this.rowHeight);
		graphics.setFont(UJC.currentStyle.defaultFont);
		graphics.setColor(UJC.currentStyle.defaultFontColor);
		int month = this.calendar.get(Calendar.MONTH);
		int year = this.calendar.get(Calendar.YEAR);
		// The month name is ellipsized to the width left over after the year and a space, so the
		// year keeps its room.
		String title = BrowserCanvas.ellipsize(MONTH_NAMES[month], BrowserCanvas.screenWidth - UJC.currentStyle.defaultFont.stringWidth(new StringBuffer().append(Integer.toString(year)).append(" ").toString()), UJC.currentStyle.defaultFont) + " " + year;

		graphics.drawString(title, BrowserCanvas.screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);

		// Touch arrows sit one arrowSize outside the title on each side; arrowZone in
		// handlePointer reaches the outer edge of either arrow.
		if (UJC.pointerEvents) {
			int arrowSize = UJC.currentStyle.defaultFont.getHeight();

			int leftArrowX = BrowserCanvas.screenWidth / 2 - UJC.currentStyle.defaultFont.stringWidth(new StringBuffer().append(MONTH_NAMES[month]).append(" ").append(year).toString()) / 2 - arrowSize;

			graphics.fillTriangle(leftArrowX - arrowSize, arrowSize / 2, leftArrowX, 0, leftArrowX, arrowSize);

			int rightArrowX = BrowserCanvas.screenWidth / 2 + UJC.currentStyle.defaultFont.stringWidth(new StringBuffer().append(MONTH_NAMES[month]).append(" ").append(year).toString()) / 2 + 2 * arrowSize;

			graphics.fillTriangle(rightArrowX - arrowSize, 0, rightArrowX - arrowSize, arrowSize, rightArrowX, arrowSize / 2);
		}

		graphics.translate(0, this.rowHeight);
		graphics.setColor(UJC.currentStyle.headerBackColor);
		graphics.fillRect(0, 0, BrowserCanvas.screenWidth, this.rowHeight);

		graphics.setColor(UJC.currentStyle.errorColor);
		int halfCell = this.cellWidth / 2;
		// Column 0 shows the last DAY_NAMES entry in errorColor; columns 1 to 6 show entries 0 to
		// 5. In RTL mode each x is mirrored from the right edge.
		graphics.drawString(DAY_NAMES[6], BrowserCanvas.rtlMode ? BrowserCanvas.screenWidth - halfCell : halfCell, 1, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(UJC.currentStyle.defaultFontColor);
		for (int column = 1; column < 7; column++) {
			int dayIndex = (column + 6) % 7;
			graphics.drawString(DAY_NAMES[dayIndex], BrowserCanvas.rtlMode ? BrowserCanvas.screenWidth - (column * this.cellWidth + halfCell) : column * this.cellWidth + halfCell, 1, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.translate(0, this.rowHeight);
		int days = daysInMonth(month, year);
		// Converts firstDayOfWeek's Monday-0 index to Sunday-0 columns; e.g. a month starting on a
		// Wednesday gives 2, then (2 - 6 + 7) % 7 = 3.
		int firstColumn = (firstDayOfWeek() - 6 + 7) % 7;
		int today = this.calendar.get(Calendar.DAY_OF_MONTH);
		int minDay = 0;
		int maxDay = days - 1;
		int tempYear;
		// minDay and maxDay are zero-based days of a bound that falls in the shown month; otherwise
		// they stay on the month's first and last day.
		if (this.minDate != 0L) {
			this.tempCalendar.setTime(new Date(this.minDate));
			tempYear = this.tempCalendar.get(Calendar.YEAR);

			if ((tempYear == year) && (this.tempCalendar.get(Calendar.MONTH) == month))
				minDay = this.tempCalendar.get(Calendar.DAY_OF_MONTH) - 1;
		}
		if (this.maxDate != 0L) {
			this.tempCalendar.setTime(new Date(this.maxDate));
			tempYear = this.tempCalendar.get(Calendar.YEAR);

			if ((tempYear == year) && (this.tempCalendar.get(Calendar.MONTH) == month)) {
				maxDay = this.tempCalendar.get(Calendar.DAY_OF_MONTH) - 1;
			}
		}

		int halfDigit = this.digitWidth / 2;
		for (int day = 0; day < days; day++)
		{
			// Zero-based day d sits at column (firstColumn + d) % 7 and row (firstColumn + d) / 7;
			// e.g. firstColumn 3 puts d = 4 at row 1, column 0.
			int column = (firstColumn + day) % 7;
			int cellX = column * this.cellWidth + halfCell;
			int row = (firstColumn + day) / 7;
			int textY = row * this.rowHeight + 1;
			// Days outside the bounds use disabledColor. The selected day gets a highlight box two
			// pixels wider than the digits. Other column-0 days use a fixed colour.
			if (((minDay != 0) && (day < minDay)) || (day > maxDay))
			{
				graphics.setColor(UJC.currentStyle.disabledColor);
			}
			else if (day + 1 == today) {
				graphics.setColor(UJC.currentStyle.highlightColor);

				int highlightX = BrowserCanvas.rtlMode ? BrowserCanvas.screenWidth - cellX - halfDigit - 2 : cellX - halfDigit - 1;

				graphics.fillRect(highlightX, row * this.rowHeight, this.digitWidth + 2, this.rowHeight);
				graphics.setColor(UJC.currentStyle.focusTextColor);
			} else if (column == 0) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(UJC.currentStyle.defaultFontColor);
			}

			int textX = BrowserCanvas.rtlMode ? BrowserCanvas.screenWidth - cellX : cellX;
			graphics.drawString(new StringBuffer().append("").append(day + 1).toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);
		}

		// Undoes the header offset and both row translations so the caller's origin is restored;
		// the clip set at the start is left in place.
		graphics.translate(0, -2 * this.rowHeight - UJC.currentStyle.headerHeight);
	}

	/**
	 * Key codes 1 and 6 move a week back or forward, 2 and 5 move a day (swapped in RTL), and 3
	 * and 4 move a month. Returns false for any other code or when a bound blocks the move.
	 */
	public boolean handleKey(int key)
	{
		Calendar localCalendar = null;
		int day = this.calendar.get(Calendar.DAY_OF_MONTH);
		int month = this.calendar.get(Calendar.MONTH);
		int year = this.calendar.get(Calendar.YEAR);

		switch (key) {
		case 1:
			return shiftDay(-7);
		case 6:
			return shiftDay(7);
		case 2:
			return BrowserCanvas.rtlMode ? shiftDay(1) : shiftDay(-1);
		case 5:
			return BrowserCanvas.rtlMode ? shiftDay(-1) : shiftDay(1);
		case 3:
			localCalendar = Calendar.getInstance();
			localCalendar.setTime(new Date(this.minDate));
			int minDay = localCalendar.get(Calendar.DAY_OF_MONTH);
			int minMonth = localCalendar.get(Calendar.MONTH);
			int minYear = localCalendar.get(Calendar.YEAR);

			// Refuses to page back from the earliest bound's month or before it; e.g. with the
			// bound in month 4 of the shown year, paging back from month 4 returns false.
			if ((this.minDate != 0L) && ((year < minYear) || ((year == minYear) && (month <= minMonth)))) {
				return false;
			}
			// The day goes to the 1st first, so a day the new month lacks cannot roll it over.
			this.calendar.set(Calendar.DAY_OF_MONTH, 1);
			if (month == 0) {
				this.calendar.set(Calendar.MONTH, 11);
				this.calendar.set(Calendar.YEAR, year - 1);
			} else if ((year != minYear) || ((year == minYear) && (month > minMonth))) {
				this.calendar.set(Calendar.MONTH, month - 1);
			}
			if ((this.calendar.get(Calendar.YEAR) == minYear) && (this.calendar.get(Calendar.MONTH) == minMonth) && 
				(day < minDay)) {
				day = minDay;
			}

			// Keeps the old day unless the new month is shorter or the bound falls later in it;
			// e.g. day 31 moving into a 30-day month becomes 30.
			this.calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, daysInMonth(this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.YEAR))));

			// setTime brings selectedTime back in step with the edited calendar.
			setTime(this.calendar.getTime());
			return true;
		case 4:
			localCalendar = Calendar.getInstance();
			localCalendar.setTime(new Date(this.maxDate));
			int maxDay = localCalendar.get(Calendar.DAY_OF_MONTH);
			int maxMonth = localCalendar.get(Calendar.MONTH);
			int maxYear = localCalendar.get(Calendar.YEAR);

			// Mirror of the previous-month case, checked against the latest bound.
			if ((this.maxDate != 0L) && ((year > maxYear) || ((year == maxYear) && (month >= maxMonth)))) {
				return false;
			}
			this.calendar.set(Calendar.DAY_OF_MONTH, 1);
			if (month == 11) {
				this.calendar.set(Calendar.MONTH, 0);
				this.calendar.set(Calendar.YEAR, year + 1);
			} else if ((year != maxYear) || ((year == maxYear) && (month < maxMonth))) {
				this.calendar.set(Calendar.MONTH, month + 1);
			}
			// Landing in the bound's month with a later day clamps to the bound's day.
			if ((this.calendar.get(Calendar.YEAR) == maxYear) && (this.calendar.get(Calendar.MONTH) == maxMonth) && 
				(day > maxDay)) {
				day = maxDay;
			}

			this.calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, daysInMonth(this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.YEAR))));

			setTime(this.calendar.getTime());
			return true;
		}
		return false;
	}

	/**
	 * Takes screen coordinates; the day grid starts two rows below headerHeight. Taps on the title
	 * row within arrowZone of the centre page the month. Returns false for taps that change
	 * nothing.
	 */
	public boolean handlePointer(int x, int y) {
		int days = daysInMonth(this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.YEAR));
		int firstColumn = (firstDayOfWeek() - 6 + 7) % 7;
		// e.g. firstColumn 6 with 31 days gives 37 / 7 + 1 = 6 rows; a tap on a spare row finds no
		// day below.
		int rows = (firstColumn + days) / 7 + 1;
		int month = this.calendar.get(Calendar.MONTH);
		int year = this.calendar.get(Calendar.YEAR);
		int arrowZone = UJC.currentStyle.defaultFont.stringWidth(new StringBuffer().append(MONTH_NAMES[month]).append(" ").append(year).toString()) / 2 + 2 * UJC.currentStyle.defaultFont.getHeight();

		if ((x > 0) && (x < BrowserCanvas.screenWidth) && 
			(y > 2 * this.rowHeight + UJC.currentStyle.headerHeight) && (y < rows * this.rowHeight + (2 * this.rowHeight + UJC.currentStyle.headerHeight)))
		{
			// Turns the tap into a grid column and row; the loop then looks for the day drawn in
			// that cell.
			int column = (BrowserCanvas.rtlMode ? BrowserCanvas.screenWidth - x : x) / this.cellWidth;
			int row = (y - 2 * this.rowHeight - UJC.currentStyle.headerHeight) / this.rowHeight;
			int selectedDay = 0;
			for (int index = 0; index < days; index++) {
				int cellRow = (firstColumn + index) / 7;
				int cellColumn = (firstColumn + index) % 7;
				if ((cellRow == row) && (cellColumn == column)) {
					selectedDay = index + 1;
					break;
				}
			}
			// An empty cell before the 1st or after the last day selects nothing.
			if (selectedDay == 0) {
				return false;
			}

			// The tapped day keeps the selection's month, year and time of day, so its
			// milliseconds compare directly with the bounds and with selectedTime.
			this.tempCalendar.setTime(this.calendar.getTime());
			this.tempCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
			long time = this.tempCalendar.getTime().getTime();

			if (((this.maxDate != 0L) && (time > this.maxDate)) || ((this.minDate != 0L) && (time < this.minDate)))
			{
				return false;
			}
			// A second tap on the already selected day clears BrowserCanvas.inSubView instead of
			// reselecting it.
			if (time == this.selectedTime) {
				BrowserCanvas.inSubView = false;
				return true;
			}
			setTime(new Date(time));
			// Title row: left of centre pages back and right of centre pages forward, swapped in
			// RTL, within arrowZone = half the title width plus two font heights.
			return true;
		}if ((y > UJC.currentStyle.headerHeight) && (y < UJC.currentStyle.headerHeight + UJC.currentStyle.defaultFont.getHeight()))
		{
			if ((x >= BrowserCanvas.screenWidth / 2 - arrowZone) && (x < BrowserCanvas.screenWidth / 2)) {
				return BrowserCanvas.rtlMode ? handleKey(4) : handleKey(3);
			}
			if ((x > BrowserCanvas.screenWidth / 2) && (x < BrowserCanvas.screenWidth / 2 + arrowZone)) {
				return BrowserCanvas.rtlMode ? handleKey(3) : handleKey(4);
			}
		}

		return false;
	}

	/**
	 * Moves by whole 86,400,000 ms days; e.g. -7 subtracts 604,800,000 ms. A step that would cross
	 * a bound is refused and the selection stays where it was.
	 */
	private boolean shiftDay(int days) {
		long time = this.selectedTime + 86400000L * days;
		if (((this.maxDate != 0L) && (time > this.maxDate)) || ((this.minDate != 0L) && (time < this.minDate)))
		{
			return false;
		}
		setTime(new Date(time));
		return true;
	}

	/**
	 * Reads day, month and year from character positions 0-1, 3-4 and 6-9, ignoring the
	 * separators, into tempCalendar, which keeps the time of day it already held. Integer.parseInt
	 * throws NumberFormatException on non-digits, and substring throws on strings shorter than ten
	 * characters.
	 */
	private long parseDate(String text) {
		this.tempCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(0, 2)));
		this.tempCalendar.set(Calendar.MONTH, Integer.parseInt(text.substring(3, 5)) - 1);
		this.tempCalendar.set(Calendar.YEAR, Integer.parseInt(text.substring(6, 10)));
		return this.tempCalendar.getTime().getTime();
	}

	/**
	 * Sets selectedTime and calendar from the same Date so the two agree.
	 */
	private void setTime(Date date) {
		this.selectedTime = date.getTime();
		this.calendar.setTime(date);
	}

	/**
	 * Same parse as parseDate, but it writes calendar and selectedTime directly and keeps the
	 * calendar's time of day; null or blank selects the current moment. No bound is checked here.
	 */
	public void setDate(String text)
	{
		if ((text != null) && (text.trim().length() != 0))
		{
			this.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(0, 2)));
			this.calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(3, 5)) - 1);
			this.calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(6, 10)));
			this.selectedTime = this.calendar.getTime().getTime();
		} else {
			setTime(new Date());
		}
	}

	/**
	 * month is zero-based as in Calendar.MONTH. February uses the Gregorian rule: a year divisible
	 * by 400 has 29 days, one divisible by 100 but not by 400 has 28, and otherwise a year
	 * divisible by 4 has 29. The empty 31-day cases fall out of the switch to the final return.
	 */
	private int daysInMonth(int month, int year)
	{
		switch (month) {
		case 1:
			return year % 400 == 0 ? 29 : year % 100 == 0 ? 28 : year % 4 == 0 ? 29 : 28;
		case 3:
		case 5:
		case 8:
		case 10:
			return 30;
		case 0:
		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
		}return 31;
	}

	/**
	 * Weekday of the month's 1st, numbered Monday 0 through Sunday 6: Calendar.DAY_OF_WEEK runs
	 * from SUNDAY = 1 to SATURDAY = 7, so (1 + 5) % 7 = 6 and (2 + 5) % 7 = 0.
	 */
	private int firstDayOfWeek()
	{
		this.tempCalendar.setTime(this.calendar.getTime());
		this.tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
		int weekday = this.tempCalendar.get(Calendar.DAY_OF_WEEK);

		return (weekday + 5) % 7;
	}
}
