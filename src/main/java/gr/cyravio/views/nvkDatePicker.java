/*
 * Shows a calendar picker that switches between three panels: a month grid of day cells inflated
 * from a layout, and month and year grids built in code when the title's month or year text is
 * tapped. The selected date lives in the public selectedYear, selectedMonth (0-based) and
 * selectedDay fields, which each panel builder copies into calendar before drawing. Picking a
 * month or year clamps the day to that month's length and returns to the day grid. Picking a day
 * highlights its cell and reports it to dateSelectedListener. With disablePreviousDates, earlier
 * entries are greyed and get no click handler.
 */
package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkMetrics;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class nvkDatePicker extends RelativeLayout
{
	/**
	 * Holds the selected date once a builder has copied the selected fields into it; isSameDate
	 * compares cells against it to find the one to highlight.
	 */
	private final Calendar					calendar			= Calendar.getInstance();
	/**
	 * Moment of construction, used as "today" for greying out earlier dates and for the today
	 * fields below; it is not refreshed later.
	 */
	private final Calendar					calToday			= Calendar.getInstance();
	/**
	 * When true, onInterceptTouchEvent asks the parent not to intercept the gesture, so an
	 * enclosing scroller does not take the touches.
	 */
	public boolean							DisallowParentsTouchEvents	= false;
	private Context							context;
	private int								daysTopBottomPadding;
	public DateSelectedListener				dateSelectedListener;
	private String[]						dayNames;
	private int								measuredWidth;
	private int								mimimumWidth;
	private String[]						monthFullNames;
	private String[]						monthNames;
	private String							packageName;
	public int								selectedDay;
	public int								selectedMonth;
	public int								selectedYear;
	private int								todayDay;
	private int								todayMonth;
	private int								todayYear;
	private RelativeLayout					viewDays;
	private TextView						viewMonth;
	private LinearLayout					viewMonths;
	private TextView						viewYear;
	private LinearLayout					viewYears;
	/**
	 * Width in pixels of one grid column, one seventh of the view's width; set in the posted
	 * runnable after layout.
	 */
	private int								widthSeventh;
	private Locale							locale=Locale.getDefault();

	/**
	 * Colours are plain ARGB ints; XML attributes in initializeProperties override these defaults.
	 */
	public int	textColor = Color.BLACK, backColor = Color.WHITE, selectedTextColor = Color.WHITE, selectedBackColor = Color.parseColor("#0099CC"),
				disabledTextColor = Color.parseColor("#88888888");
	public boolean disablePreviousDates=false;

	public nvkDatePicker(Context context)
	{
		super(context);
		this.context = context;
		initializeProperties(context, null);
	}

	public nvkDatePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initializeProperties(context, attrs);
	}

	public nvkDatePicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initializeProperties(context, attrs);
	}

	/**
	 * Reads the styled attributes, falling back to the current field values or, for the date, to
	 * calendar's current date. It then builds the views, so attributes must be read before
	 * initializeLayout runs.
	 */
	private void initializeProperties(Context context, AttributeSet attrs)
	{
		packageName = context.getPackageName();
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkDatePicker);
		DisallowParentsTouchEvents = typedArray.getBoolean(R.styleable.nvkDatePicker_disallowParentsTouchEvents, DisallowParentsTouchEvents);
		selectedYear=typedArray.getInt(R.styleable.nvkDatePicker_selectedYear, calendar.get(Calendar.YEAR));
		selectedMonth=typedArray.getInt(R.styleable.nvkDatePicker_selectedMonth, calendar.get(Calendar.MONTH));
		selectedDay=typedArray.getInt(R.styleable.nvkDatePicker_selectedDay, calendar.get(Calendar.DATE));
		textColor = typedArray.getInt(R.styleable.nvkDatePicker_textColor, textColor);
		backColor = typedArray.getInt(R.styleable.nvkDatePicker_backColor, backColor);
		selectedTextColor = typedArray.getInt(R.styleable.nvkDatePicker_selectedTextColor, selectedTextColor);
		selectedBackColor = typedArray.getInt(R.styleable.nvkDatePicker_selectedBackColor, selectedBackColor);
		disabledTextColor = typedArray.getInt(R.styleable.nvkDatePicker_disabledTextColor, disabledTextColor);
		disablePreviousDates = typedArray.getBoolean(R.styleable.nvkDatePicker_disablePreviousDates, disablePreviousDates);
		// The TypedArray must be recycled after its values are read and before it goes out of use.
		typedArray.recycle();
		
		initializeLayout();
	}
	/**
	 * Re-inflates the whole picker, so it can run again, as SetLocale does, while keeping the
	 * selected fields.
	 */
	private void initializeLayout()
	{
		// Clears views from any earlier call so a repeat inflation does not stack a second copy.
		removeAllViews();
		inflate(context, R.layout.date_picker, this);

		if (!nvkMetrics.isInitialized())
		{
			nvkMetrics.Initialize(null);
			nvkMetrics.getDisplayMetrics();
		}

		mimimumWidth = nvkMetrics.DIPS_200 + nvkMetrics.DIPS_60;
		setMinimumWidth(mimimumWidth);

		daysTopBottomPadding = nvkMetrics.DIPS_05;

		// getShortWeekdays is indexed by the Calendar day constants, which is why the header rows
		// below index it with Calendar.MONDAY and the rest.
		dayNames = (new DateFormatSymbols(locale)).getShortWeekdays();
		monthNames = (new DateFormatSymbols(locale)).getShortMonths();
		monthFullNames = (new DateFormatSymbols(locale)).getMonths();

		viewMonth = (TextView) findViewById(R.id.datepicker_month);
		viewYear = (TextView) findViewById(R.id.datepicker_year);
		viewDays = (RelativeLayout) findViewById(R.id.datepicker_display_days);
		viewMonths = (LinearLayout) findViewById(R.id.datepicker_display_months);
		viewYears = (LinearLayout) findViewById(R.id.datepicker_display_years);
		
		// Skips an unset or invalid selection, so calendar keeps its current date instead of being
		// set to year 0 or day 0.
		if(selectedYear>0&&selectedMonth>=0&&selectedDay>0)
			calendar.set(selectedYear, selectedMonth, selectedDay);
		// The grid always starts its weeks on Monday, whatever the locale's default.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		
		calToday.setFirstDayOfWeek(Calendar.MONDAY);
		todayDay = calToday.get(Calendar.DATE);
		todayMonth = calToday.get(Calendar.MONTH);
		todayYear = calToday.get(Calendar.YEAR);

		setBackgroundColor(backColor);

		viewMonth.setTextColor(textColor);
		viewMonth.setText(monthFullNames[selectedMonth]);
		viewMonth.setTag(""+selectedMonth);

		viewYear.setTextColor(textColor);
		viewYear.setText("" + selectedYear);
		viewYear.setTag(""+selectedYear);

		((TextView) viewDays.findViewById(R.id.datepicker_days_mon)).setText(dayNames[Calendar.MONDAY]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_tue)).setText(dayNames[Calendar.TUESDAY]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_wed)).setText(dayNames[Calendar.WEDNESDAY]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_thu)).setText(dayNames[Calendar.THURSDAY]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_fri)).setText(dayNames[Calendar.FRIDAY]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_sat)).setText(dayNames[Calendar.SATURDAY]);
		((TextView) viewDays.findViewById(R.id.datepicker_days_sun)).setText(dayNames[Calendar.SUNDAY]);

		viewMonth.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DisplayMonths();
			}
		});

		viewYear.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DisplayYears();
			}
		});

		DisplayDays();

		// Runs after layout so getMeasuredWidth has a real value. The width is forced up to the
		// minimum if needed, then divided by 7. For example, 280 px gives 40 px for each day
		// header and each of the 42 day cells.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				measuredWidth = getMeasuredWidth();
				if (measuredWidth < mimimumWidth)
				{
					measuredWidth = mimimumWidth;
					getLayoutParams().width = measuredWidth;
					requestLayout();
				}

				widthSeventh = measuredWidth / 7;

				View viewFix = viewDays.findViewById(R.id.datepicker_days_mon);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				viewFix = viewDays.findViewById(R.id.datepicker_days_tue);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				viewFix = viewDays.findViewById(R.id.datepicker_days_wed);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				viewFix = viewDays.findViewById(R.id.datepicker_days_thu);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				viewFix = viewDays.findViewById(R.id.datepicker_days_fri);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				viewFix = viewDays.findViewById(R.id.datepicker_days_sat);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				viewFix = viewDays.findViewById(R.id.datepicker_days_sun);
				viewFix.getLayoutParams().width = widthSeventh;
				viewFix.requestLayout();

				for (int row = 1; row <= 6; row++)
					for (int col = 1; col <= 7; col++)
					{
						// Cell ids follow "datepicker_days_" plus column then row, looked up by
						// name at run time. For example, column 3 of row 2 is datepicker_days_32.
						viewFix = viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + row, "id", packageName));
						viewFix.getLayoutParams().width = widthSeventh;
						viewFix.requestLayout();
					}
			}
		});
	}

	private void UpdateTitleRow()
	{
		viewMonth.setText(monthFullNames[selectedMonth]);
		viewYear.setText("" + selectedYear);
		viewYear.setTag(""+selectedYear);
	}

	/**
	 * Each Display method rebuilds its panel before showing it, so the panel reflects the current
	 * selected fields.
	 */
	public void DisplayDays()
	{
		CreateDaysDisplay();
		Display(DATEPICKER_DISPLAY.DAYS);
	}

	public void DisplayMonths()
	{
		CreateMonthsDisplay();
		Display(DATEPICKER_DISPLAY.MONTHS);
	}

	public void DisplayYears()
	{
		CreateYearsDisplay();
		Display(DATEPICKER_DISPLAY.YEARS);
	}

	@SuppressWarnings("deprecation")
	private void Display(DATEPICKER_DISPLAY display)
	{
		viewDays.setVisibility(display == DATEPICKER_DISPLAY.DAYS ? View.VISIBLE : View.GONE);
		viewMonths.setVisibility(display == DATEPICKER_DISPLAY.MONTHS ? View.VISIBLE : View.GONE);
		viewYears.setVisibility(display == DATEPICKER_DISPLAY.YEARS ? View.VISIBLE : View.GONE);
		UpdateTitleRow();
	}

	/**
	 * Fills the 6 by 7 day grid. Row 1 holds trailing days of the previous month, then the first
	 * week of the selected month. Rows 2 to 6 continue for 35 cells, spilling into the next month.
	 */
	private void CreateDaysDisplay()
	{
		if(selectedYear>0&&selectedMonth>=0&&selectedDay>0)
			calendar.set(selectedYear, selectedMonth, selectedDay);
		// Day 1 of the selected month. Every cell's date is an offset from this calendar.
		final Calendar firstCalendar = Calendar.getInstance();
		firstCalendar.set(selectedYear, selectedMonth, 1);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		
		int firstDay = 0;

		// column offset of the month's first day in a week starting on Monday
		switch (firstCalendar.get(Calendar.DAY_OF_WEEK))
		{
		case Calendar.SATURDAY:
			firstDay = 5;
			break;
		case Calendar.FRIDAY:
			firstDay = 4;
			break;
		case Calendar.THURSDAY:
			firstDay = 3;
			break;
		case Calendar.WEDNESDAY:
			firstDay = 2;
			break;
		case Calendar.TUESDAY:
			firstDay = 1;
			break;
		case Calendar.MONDAY:
			firstDay = 0;
			break;
		case Calendar.SUNDAY:
			firstDay = 6;
			break;
		}

		boolean isEnabled;
		// One-element array so every click listener below can read and replace the shared
		// "currently highlighted cell".
		final TextView[] viewSelectedDay = new TextView[1];
		int fixedDay=0;
		int row = 1, col = 0;
		// Leading cells before the 1st show the previous month's dates. They are always disabled
		// and have no click handler. For a month starting on Wednesday, firstDay is 2, so columns
		// 1 and 2 show the 1st minus 2 and minus 1 day.
		for (int day = firstDay; day > 0; day--)
		{
			final Calendar calDay = (Calendar) firstCalendar.clone();
			calDay.add(Calendar.DATE, -day);
			col++;
			final TextView viewDay = (TextView) viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + row, "id", packageName));
			viewDay.setTextColor(disabledTextColor);
			viewDay.setPadding(0, daysTopBottomPadding, 0, daysTopBottomPadding);
			fixedDay = calDay.get(Calendar.DATE);
			viewDay.setText("" + fixedDay);
			viewDay.setBackgroundColor(Color.TRANSPARENT);
			viewDay.setOnClickListener(null);
			
			if(isSameDate(calendar,calDay))
			{
				viewDay.setTextColor(selectedTextColor);
				viewDay.setBackgroundColor(selectedBackColor);
			}
		}

		// Fills the rest of row 1 with dates 1 to 7 minus firstDay. After this loop, fixedDay
		// holds the date in column 7, which is the offset rows 2 onward start from.
		for (int day = 0; day <= 6 - firstDay; day++)
		{
			final Calendar calDay = (Calendar) firstCalendar.clone();
			calDay.add(Calendar.DATE, day);
			// Enabled unless disablePreviousDates is set and the cell's moment is earlier than
			// calToday.
			isEnabled=!disablePreviousDates || ((disablePreviousDates&&calDay.getTimeInMillis()<calToday.getTimeInMillis())?false:true);
			col++;
			final TextView viewDay = (TextView) viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + row, "id", packageName));
			viewDay.setTextColor(isEnabled?textColor:disabledTextColor);
			viewDay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			viewDay.setPadding(0, daysTopBottomPadding, 0, daysTopBottomPadding);
			fixedDay = calDay.get(Calendar.DATE);
			viewDay.setText("" + fixedDay);
			viewDay.setBackgroundColor(Color.TRANSPARENT);
			if(isSameDate(calendar,calDay))
			{
				viewSelectedDay[0]=viewDay;
				viewDay.setTextColor(selectedTextColor);
				viewDay.setBackgroundColor(selectedBackColor);
			}
			if (calendar.get(Calendar.MONTH) == calDay.get(Calendar.MONTH)&&isEnabled)
			{
				viewDay.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Only the day changes here; the month and year are already the selected
						// ones because row 1 cells from the 1st onward lie in the selected month.
						selectedDay = calDay.get(Calendar.DATE);
						if (viewSelectedDay[0] != null)
						{
							// Clears the old highlight before moving it, so only one cell shows as
							// selected.
							viewSelectedDay[0].setBackgroundResource(0);
							viewSelectedDay[0].setTextColor(textColor);
						}
						
						viewSelectedDay[0] = viewDay;
						viewDay.setTextColor(selectedTextColor);
						viewDay.setBackgroundColor(selectedBackColor);
						if(dateSelectedListener!=null)
							dateSelectedListener.DateSelected(calDay.getTimeInMillis(), String.format("%02d", calDay.get(Calendar.DATE)) + "-" + String.format("%02d", (calDay.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", calDay.get(Calendar.YEAR)), calDay.get(Calendar.DATE), calDay.get(Calendar.MONTH), calDay.get(Calendar.YEAR));
					}
				});
			}
			else
				viewDay.setOnClickListener(null);
		}
		row = 2;
		col = 0;
		// 35 cells for rows 2 to 6. The offset from the 1st is col minus 1, plus fixedDay, plus 7
		// for each row after 2. Continuing the Wednesday example, fixedDay is 5, so row 2 column 1
		// is the 1st plus 5, which is the 6th.
		for (int i = 1; i <= 35; i++)
		{
			col++;
			if (col > 7)
			{
				col = 1;
				row++;
			}

			final Calendar calDay = (Calendar) firstCalendar.clone();

			calDay.add(Calendar.DATE, col - 1 + fixedDay + (row - 2) * 7);
			// Cells past the month's end are disabled. With disablePreviousDates, cells earlier
			// than calToday are disabled too.
			isEnabled= (calendar.get(Calendar.MONTH) == calDay.get(Calendar.MONTH)) && ((!disablePreviousDates)||(disablePreviousDates&&calDay.getTimeInMillis()>=calToday.getTimeInMillis()));
			final TextView viewDay = (TextView) viewDays.findViewById(context.getResources().getIdentifier("datepicker_days_" + col + row, "id", packageName));
			viewDay.setTextColor(isEnabled?textColor:disabledTextColor);
			viewDay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			viewDay.setPadding(0, daysTopBottomPadding, 0, daysTopBottomPadding);
			viewDay.setText("" + calDay.get(Calendar.DATE));
			viewDay.setBackgroundColor(Color.TRANSPARENT);
			if(isSameDate(calendar,calDay))
			{
				viewSelectedDay[0]=viewDay;
				viewDay.setTextColor(selectedTextColor);
				viewDay.setBackgroundColor(selectedBackColor);
			}
			if(isEnabled)
			{
				viewDay.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectedDay = calDay.get(Calendar.DATE);
						if (viewSelectedDay[0] != null)
						{
							viewSelectedDay[0].setBackgroundResource(0);
							viewSelectedDay[0].setTextColor(textColor);
						}
						viewSelectedDay[0] = viewDay;
						viewDay.setTextColor(selectedTextColor);
						viewDay.setBackgroundColor(selectedBackColor);
						if(dateSelectedListener!=null)
							dateSelectedListener.DateSelected(calDay.getTimeInMillis(), String.format("%02d", calDay.get(Calendar.DATE)) + "-" + String.format("%02d", (calDay.get(Calendar.MONTH) + 1)) + "-" + String.format("%04d", calDay.get(Calendar.YEAR)), calDay.get(Calendar.DATE), calDay.get(Calendar.MONTH), calDay.get(Calendar.YEAR));
						
					}
				});
			}
			else
				viewDay.setOnClickListener(null);
		}
	}

	/**
	 * Rebuilds the month panel from scratch: one cell per entry of monthNames, four to a row, each
	 * row weighted equally to share the height.
	 */
	private void CreateMonthsDisplay()
	{
		boolean isEnabled;
		if((selectedYear>0&&selectedMonth>=0&&selectedDay>0))
			calendar.set(selectedYear, selectedMonth, selectedDay);
		viewMonths.removeAllViews();
		LinearLayout viewMonthRow =null;
		for (int month = 0; month < monthNames.length; month++)
		{
			final int finalMonth=month;
			final Calendar calMonth=(Calendar) calendar.clone();
			calMonth.set(selectedYear, month, selectedDay);
			// A month is disabled only when it lies wholly before today's month.
			isEnabled=!disablePreviousDates || selectedYear>todayYear || (selectedYear==todayYear&&month>=todayMonth);
			if(month%4==0)
			{
				viewMonthRow=new LinearLayout(context);
				viewMonths.addView(viewMonthRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				viewMonthRow.setOrientation(LinearLayout.HORIZONTAL);
				((LinearLayout.LayoutParams)viewMonthRow.getLayoutParams()).weight = 1;
				viewMonthRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}
			TextView viewMonth=new TextView(context);
			viewMonthRow.addView(viewMonth, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT));
			((LinearLayout.LayoutParams)viewMonth.getLayoutParams()).weight = 1;
			viewMonth.setTextColor(textColor);
			viewMonth.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			viewMonth.setText(""+monthNames[month]);
			viewMonth.setTextColor(isEnabled?textColor:disabledTextColor);
			if(selectedMonth==month)
			{
				viewMonth.setTextColor(selectedTextColor);
				viewMonth.setBackgroundColor(selectedBackColor);
			}
			if(isEnabled)
			{
				viewMonth.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Switching month can leave the day past the month's end. For example, day
						// 31 moved to February 2023 is clamped to 28 before the day grid is
						// rebuilt.
						selectedMonth=finalMonth;
						Calendar calCheck=(Calendar)calendar.clone();
						calCheck.set(selectedYear, selectedMonth, 1);
						if(selectedDay>calCheck.getActualMaximum(Calendar.DAY_OF_MONTH))
							selectedDay=calCheck.getActualMaximum(Calendar.DAY_OF_MONTH);
						DisplayDays();
					}
				});
			}
			else
				viewMonth.setOnClickListener(null);
		}
	}
	/**
	 * Shows nine years centred on selectedYear, from 4 before it to 4 after, three to a row.
	 */
	private void CreateYearsDisplay()
	{
		boolean isEnabled;
		if((selectedYear>0&&selectedMonth>=0&&selectedDay>0))
			calendar.set(selectedYear,selectedMonth,selectedDay);
		viewYears.removeAllViews();
		LinearLayout viewYearRow =null;
		for (int year = 0; year < 9; year++)
		{
			final String strYear=String.valueOf(selectedYear-4+year);
			final Calendar calYear=(Calendar) calendar.clone();
			calYear.set(Integer.valueOf(strYear), todayMonth, todayDay);
			// With disablePreviousDates, each year is tested by placing today's month and day in
			// that year and comparing the result with calToday.
			isEnabled=!disablePreviousDates || ((disablePreviousDates&&calYear.getTimeInMillis()<calToday.getTimeInMillis())?false:true);
			if(year%3==0)
			{
				viewYearRow=new LinearLayout(context);
				viewYears.addView(viewYearRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				viewYearRow.setOrientation(LinearLayout.HORIZONTAL);
				((LinearLayout.LayoutParams)viewYearRow.getLayoutParams()).weight = 1;
				viewYearRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}
			TextView viewYear=new TextView(context);
			viewYearRow.addView(viewYear, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT));
			((LinearLayout.LayoutParams)viewYear.getLayoutParams()).weight = 1;
			viewYear.setTextColor(textColor);
			viewYear.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			viewYear.setText(strYear);
			viewYear.setTextColor(isEnabled?textColor:disabledTextColor);
			final int finalYear=Integer.valueOf(strYear);
			if(selectedYear==finalYear)
			{
				viewYear.setTextColor(selectedTextColor);
				viewYear.setBackgroundColor(selectedBackColor);
			}
			if(isEnabled)
			{
				viewYear.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Changing the year also clamps the day. For example, 29 February 2024
						// moved to 2023 becomes the 28th.
						selectedYear=finalYear;
						Calendar calCheck=(Calendar)calendar.clone();
						calCheck.set(selectedYear, selectedMonth, 1);
						if(selectedDay>calCheck.getActualMaximum(Calendar.DAY_OF_MONTH))
							selectedDay=calCheck.getActualMaximum(Calendar.DAY_OF_MONTH);
						DisplayDays();
					}
				});
			}
			else
				viewYear.setOnClickListener(null);	
		}
	}

	/**
	 * Never consumes touches itself, since it always returns false, so the cells still get their
	 * clicks. The disallow request is made on ACTION_DOWN so it covers the whole gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked()==MotionEvent.ACTION_DOWN&&DisallowParentsTouchEvents)
		{
			ViewParent p = getParent();
			if (p != null)
				p.requestDisallowInterceptTouchEvent(true);
		}

		return false;
	}
	
	/**
	 * Compares only day, month and year, ignoring the time of day each Calendar carries.
	 */
	private boolean isSameDate(Calendar cal1,Calendar cal2)
	{
		return cal1.get(Calendar.DATE)==cal2.get(Calendar.DATE)&&cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH)&&cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR); 
	}
	
	/**
	 * Rebuilds every view so day and month names come from the new locale; the selected date
	 * fields are kept.
	 */
	public void SetLocale(Locale locale)
	{
		this.locale=locale;
		initializeLayout();
	}

	private enum DATEPICKER_DISPLAY
	{
		DAYS, MONTHS, YEARS
	}

	/**
	 * Called on each day tap with the epoch millis, a "dd-MM-yyyy" string, the day of month, the
	 * 0-based month and the year.
	 */
	public interface DateSelectedListener
	{
		public void DateSelected(long dateTimeMills,String dateString,int dayOfMonth,int monthOfYear,int year);
	}
}
