package com.jalrenor.labs.spreadsheet;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Fragment that edits the formulas of the workbook on the current pager page. It also runs the
 * tutorial and starts the premium purchase. Because it is a retained instance, its fields outlive
 * the view and are applied again in onCreateView.
 */
public final class FormulaEditorFragment extends Fragment implements
	View.OnClickListener, OperationDialog.ChangeOperationDialogListener,
	PremiumDialog.PremiumDialogListener {
	/**
	 * Handles loading, saving and calculating the values in the
	 * application.
	 */
	private FormulaDatabase database;
	
	/**
	 * The page indicator to indicate the active workbook in the view
	 * pager widget.
	 */
	private PageIndicator pageIndicator;
	/**
	 * Has the current page in the view pager.
	 */
	private int currentPage = 0;
	/**
	 * The decimal format to format the values in the operands
	 */
	private DecimalFormat decimalFormat;
	/**
	 * A view pager to manage the workbooks.
	 */
	private ViewPager pager;
	/**
	 * The cells related to the selected cell, which are
	 * highlighted in the view pager.
	 */
	ArrayList<FormulaTag> highlighted = new ArrayList<FormulaTag>();
	/**
	 * The currently selected cell, or null if no cell is selected.
	 */
	FormulaTag selectedRef;
	/**
	 * The edit text where the values are set for the operands v1 and
	 * v2.
	 */
	private EditText editText;
	/**
	 * A button to set the current cell to default, unlinking the
	 * cell.
	 */
	private Button unlinkButton;
	/**
	 * The "ok" button in the formula editor.
	 */
	private Button okButton;
	/**
	 * The menu in the action bar (options menu).
	 */
	private Menu menu;
	/**
	 * An adapter for managing the workbooks in the viewpager
	 * widget.
	 */
	private WorkbookPagerAdapter pagerAdapter;
	/**
	 * A layout with tooltip support. Needed in this file to
	 * show the tutorial, if needed.
	 */
	private TooltipLayout tooltipLayout;
	/**
	 * The tooltip anchor, as a field so that the tutorial
	 * in this file can access it.
	 */
	private TooltipAnchor tooltipStyle;
	/**
	 * The tooltip, which gets created for the desired view.
	 */
	private Tooltip tooltip;
	/**
	 * The basic alert dialog to be set on initial start. This
	 * dialog shall provide the option to show the tutorial or to skip it.
	 */
	private AlertDialog.Builder helpDialog;
	/**
	 * The current step of the tutorial, 0 when the tutorial
	 * is not running.
	 */
	int helpStep = 0;
	/**
	 * Remembers the edit text length before a change, for the
	 * tutorial.
	 */
	private int editLength = 0;
	/**
	 * Whether the premium prompt has already been shown.
	 */
	private boolean premiumPromptShown = false;
	/**
	 * Whether the user purchased premium, which lifts the
	 * workbook limit.
	 */
	private boolean premiumPurchased = false;
	/**
	 * Menu visibility is kept here because the menu can be null or recreated. onCreateOptionsMenu
	 * applies these flags again each time it builds the menu.
	 */
	private boolean premiumVisible = true;
	private boolean showHelpVisible = true;
	private boolean deleteVisible = true;
	
	/**
	 * Updates the cell backgrounds to indicate linked cells.
	 * @param tag Cell containing reference to a variable
	 * in the workbook
	 */
	private void highlightRelatedCells(FormulaTag tag) {
		// Gathers every cell whose stored id equals ref. These are the a and b variable columns
		// and the result columns of all formulas.
		ArrayList<FormulaTag> related = new ArrayList<FormulaTag>();
		/* The value the selected cell refers to. */
		String ref = database.getColumnValue(String.valueOf(tag.formulaId),
			tag.column);
		Cursor cursor = database.db.rawQuery("select _id, f_variable_a_id, "
			+ "f_variable_a_id_default from formula where f_variable_a_id = "
			+ ref, null);
		if (cursor.moveToFirst()) {
			do {
				FormulaTag cell = new FormulaTag(cursor.getLong(0), "f_variable_a_id");
				// A variable counts as a source when its id still equals its default id, meaning
				// it holds its own value rather than a link.
				if (cursor.getLong(1) == cursor.getLong(2)) {
					cell.source = true;
				}
				related.add(cell);
			} while (cursor.move(1));
		}
		cursor.close();
		cursor = database.db.rawQuery("select _id, f_variable_b_id, "
			+ "f_variable_b_id_default from formula where f_variable_b_id = "
			+ ref, null);
		if (cursor.moveToFirst()) {
			do {
				FormulaTag cell = new FormulaTag(cursor.getLong(0), "f_variable_b_id");
				if (cursor.getLong(1) == cursor.getLong(2)) {
					cell.source = true;
				}
				related.add(cell);
			} while (cursor.move(1));
		}
		cursor.close();
		cursor = database.db.rawQuery("select _id from formula where "
			+ "f_result_id = " + ref, null);
		if (cursor.moveToFirst()) {
			do {
				FormulaTag cell = new FormulaTag(cursor.getLong(0), "f_result_id");
				// Result cells are always marked as sources.
				cell.source = true;
				related.add(cell);
			} while (cursor.move(1));
		}
		cursor.close();
		// Only cells that currently have a view get recoloured, because findViewWithTag returns
		// null for the rest. The clicked cell is told apart by FormulaTag.equals.
		highlighted = related;
		for (FormulaTag cell : highlighted) {
			Button v = (Button) pager.findViewWithTag(cell);
			if (v != null) v.setBackgroundColor(cell.equals(tag) ?
				0xffaaaaaa : cell.source ?
				0xff8dd0eb : Color.LTGRAY);
		}
	}

	/**
	 * Show or hide options menu for help depending on
	 * the workbook count.
	 * @param adapter The adapter containing the workbooks
	 */
	private void updateHelpVisibility(WorkbookPagerAdapter adapter) {
		// Help is offered only when there is exactly one workbook. Delete is offered only when
		// there is more than one, so the last workbook cannot be deleted from the menu.
		showHelpVisible = adapter.getCount() == 1;
		// The menu is null until onCreateOptionsMenu runs. The flag is still stored and is applied
		// once the menu exists.
		try {
			menu.findItem(R.id.menu_show_help)
				.setVisible(showHelpVisible);
		} catch (NullPointerException ignored) {}
	}

	/**
	 * Show or hide options menu for deletion depending on
	 * the workbook count.
	 * @param adapter The adapter containing the workbooks
	 */
	private void updateDeleteVisibility(WorkbookPagerAdapter adapter) {
		deleteVisible = adapter.getCount() != 1;
		try {
			menu.findItem(R.id.menu_delete_workbook)
				.setVisible(deleteVisible);
		} catch (NullPointerException ignored) {}
	}

	/**
	 * Sets the tutorial help step in the fragment and
	 * displays a new tooltip.
	 * @param step The tutorial step to use.
	 */
	private void setHelpStep(int step) {
		helpStep = step;
		showHelpTooltip();
	}

	/**
	 * Starts the purchase flow for the "full" in-app item. Every failure path calls flagEndAsync
	 * before notifying the listener, so the helper is not left marked busy. A busy helper is only
	 * logged, and the listener is not called.
	 */
	@Override public void onBuyPremium() {
		ActivityMain parent = (ActivityMain) getActivity();
		if (parent.billingHelper != null) {
			try {
				BillingHelper helper = parent.billingHelper;
				BillingHelper.OnPurchaseFinishedListener listener = parent.purchaseListener;
				helper.checkNotDisposed();
				helper.checkSetupDone("launchPurchaseFlow");
				helper.flagStartAsync("launchPurchaseFlow");
				if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
					BillingResult result = new BillingResult(-1009,
						"Subscriptions are not available.");
					helper.flagEndAsync();
					if (listener != null) {
						listener.onPurchaseFinished(result, null);
					}
					return;
				}
				try {
					helper.logDebug("Constructing buy intent for full, item type: inapp");
					Bundle buyIntentBundle = helper.service.getBuyIntent(3,
						helper.context.getPackageName(), "full", "inapp", "");
					int response = helper.getResponseCodeFromBundle(buyIntentBundle);
					if (response != 0) {
						helper.logError("Unable to buy item, Error response: "
							+ BillingHelper.getResponseDesc(response));
						helper.flagEndAsync();
						BillingResult result = new BillingResult(response,
							"Unable to buy item");
						if (listener != null) {
							listener.onPurchaseFinished(result, null);
						}
						return;
					}
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
						.getParcelable("BUY_INTENT");
					helper.logDebug("Launching buy intent for full. Request code: 1");
					// This request code must stay equal to the one passed to
					// startIntentSenderForResult below.
					helper.requestCode = 1;
					helper.purchaseListener = listener;
					helper.purchasingItemType = "inapp";
					parent.startIntentSenderForResult(pendingIntent.getIntentSender(),
						1, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					helper.logError("SendIntentException while launching purchase "
						+ "flow for sku full");
					e.printStackTrace();
					helper.flagEndAsync();
					BillingResult result = new BillingResult(-1004,
						"Failed to send intent.");
					if (listener != null) {
						listener.onPurchaseFinished(result, null);
					}
				} catch (RemoteException e) {
					helper.logError("RemoteException while launching purchase "
						+ "flow for sku full");
					e.printStackTrace();
					helper.flagEndAsync();
					BillingResult result = new BillingResult(-1001,
						"Remote exception while starting purchase flow");
					if (listener != null) {
						listener.onPurchaseFinished(result, null);
					}
				}
			} catch (BillingHelper.BillingBusyException e) {
				parent.logError("Error launching purchase flow. Another " +
					"async operation in progress.");
			}
		}
	}

	/**
	 * Show or hide a premium prompt.
	 */
	final void maybeShowPremiumPrompt(long id) {
		// This resets premiumPurchased to false on every call. The prompt appears only for ids
		// divisible by 3, and at most once per fragment instance. For example, ids 3, 6 and 9 all
		// qualify, but only the first one shows the dialog.
		premiumPurchased = false;
		/* Show the user a polite prompt so that he may buy the
		 * premium version. But show it regularly, at reasonable
		 * intervals. */
		if (id % 3 == 0 && !premiumPromptShown) {
			new PremiumDialog(this)
				.show(getFragmentManager(), "premium_dialog");
			premiumPromptShown = true;
		}
	}
	
	/**
	 * This is called when we have selected an operation
	 * for a workbook formula.
	 */
	@Override public void onOperationChanged(FormulaTag tag,
		String operation) {
		// Step 8 waits for an operation to be chosen, so the tutorial advances here and not in
		// onClick.
		if (helpStep == 8)
			setHelpStep(9);
		selectedRef = null;
		highlighted.clear();
		// The old operation is kept so that a nonzero calculate() result can be rolled back and
		// recalculated.
		String old = database.getOperation(String.valueOf(tag.formulaId));
		database.setOperation(String.valueOf(tag.formulaId), operation);
		int result = database.calculate();
		if (result != 0) {
			ErrorNotifier.show(getActivity(), result);
			database.setOperation(String.valueOf(tag.formulaId), old);
			database.calculate();
		}
		pagerAdapter.getFragment(currentPage).reloadData();
	}
	
	/**
	 * This is called when we have clicked the cancel button
	 * in the operation dialog.
	 */
	@Override public void onChangeCancelled() {
		selectedRef = null;
		highlighted.clear();
		pagerAdapter.getFragment(currentPage).reloadData();
	}
	
	/**
	 * While the tutorial runs, only the expected cell on the expected row is accepted. Any other
	 * click returns before selection or highlighting changes.
	 */
	@Override public void onClick(View v) {
		FormulaTag tag = (FormulaTag) v.getTag();
		/* The user has clicked a button. If we are in the
		 * tutorial, and he's clicked the correct button,
		 * allow the selection and continue with the
		 * tutorial */
		if (helpStep != 0) {
			// Each workbook's list is tagged "workbook_tag_" plus the workbook id of the current
			// page.
			ListView list = (ListView) pager.findViewWithTag("workbook_tag_"
				+ database.workbookIdAt(currentPage));
			switch (helpStep) {
				case 1:
					if (list.getPositionForView(v) == 0 &&
						tag.column.equals("f_variable_a_id")) {
						setHelpStep(2);
					} else {
						return;
					}
				break;
				case 5:
					if (list.getPositionForView(v) == 1 &&
						tag.column.equals("f_variable_b_id")) {
						setHelpStep(6);
					} else {
						return;
					}
				break;
				case 6:
					if (list.getPositionForView(v) == 0 &&
						tag.column.equals("f_result_id")) {
						setHelpStep(7);
					} else {
						return;
					}
				break;
				case 8:
					if (list.getPositionForView(v) != 0 ||
						!tag.column.equals("f_operation")) return;
				break;
				default:
					return;
			}
		}
		// Clicking a second cell to link it, or clicking a result, drops the highlights. An
		// operation cell is highlighted alone. Any other cell shows its related cells.
		if (selectedRef != null ||
			Formula.isResultColumn(tag.column)) {
			highlighted.clear();
		} else if (Formula.isOperationColumn(tag.column)) {
			highlighted.clear();
			Button b = (Button) pager.findViewWithTag(tag);
			b.setBackgroundColor(0xffaaaaaa);
		} else {
			highlightRelatedCells(tag);
		}
		
		// A click with an existing selection links the selected cell to this one. Without a
		// selection, it selects this cell and loads its value.
		if (Formula.isVariableColumn(tag.column)) {
			if (selectedRef != null) {
				selectedRef.reference = tag;
				commitEdit();
			} else {
				String value = database.getVariableValue(String.valueOf(tag.formulaId), tag.column);
				// Normalises the stored number for display. With "#.#" and at most 8 fraction
				// digits, 2.50 becomes "2.5", 3.0 becomes "3", and 1.123456789 becomes
				// "1.12345679".
				value = decimalFormat.format(Double.valueOf(value));
				editText.setText(value);
				selectedRef = tag;
				okButton.setEnabled(true);
				// Only a cell that holds its own default value can be typed into. A linked cell
				// offers unlink instead.
				if (database.isVariableDefault(String.valueOf(tag.formulaId), tag.column)) {
					editText.setEnabled(true);
					editText.setSelection(value.length());
					showKeyboardAndScroll();
				} else {
					unlinkButton.setEnabled(true);
				}
			}
		} else if (Formula.isResultColumn(tag.column)) {
			if (selectedRef != null) {
				selectedRef.reference = tag;
				commitEdit();
			}
		} else if (Formula.isOperationColumn(tag.column)) {
			// Any pending edit is committed first, because the selection is replaced by the
			// operation cell.
			commitEdit();
			selectedRef = tag;
			Bundle args = new Bundle();
			args.putSerializable("args_tag", selectedRef);
			args.putString("f_operation", database.getOperation(String.valueOf(selectedRef.formulaId)));
			args.putBoolean("args_cancelable", helpStep != 8);
			DialogFragment dialog = new OperationDialog();
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "operation_dialog");
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps database, selectedRef and helpStep across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		database = new FormulaDatabase(getActivity());
		database.open();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(getResources().getConfiguration().locale);
		// The separator is forced to '.' whatever the locale, so that formatted text parses back
		// with Double.valueOf. The pattern has no grouping.
		symbols.setDecimalSeparator('.');
		decimalFormat = new DecimalFormat("#.#", symbols);
		decimalFormat.setMaximumFractionDigits(8);
		tooltipStyle = new TooltipAnchor();
		tooltipStyle.textColor = Color.GREEN;
		tooltipStyle.animationEnabled = true;
		tooltipStyle.gravity = TooltipAnchor.Gravity.BOTTOM;
	}
	
	/* Let's make a menu for the options available within
	 * the app.
	 */
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		this.menu = menu;
		this.menu.findItem(R.id.menu_activate_premium)
			.setVisible(premiumVisible);
		this.menu.findItem(R.id.menu_show_help).setVisible(showHelpVisible);
		this.menu.findItem(R.id.menu_delete_workbook).setVisible(deleteVisible);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tabs, container, false);
		editText = (EditText) v.findViewById(R.id.et_edit);
		unlinkButton = (Button) v.findViewById(R.id.bt_unlink);
		okButton = (Button) v.findViewById(R.id.bt_ok);
		tooltipLayout = (TooltipLayout) v.findViewById(R.id
			.activity_main_tooltipRelativeLayout);

		// Restores the enabled state of the editor controls from the retained selection after the
		// view is recreated.
		if (selectedRef != null && Formula.isVariableColumn(selectedRef.column)) {
			okButton.setEnabled(true);
			if (database.isVariableDefault(String.valueOf(selectedRef.formulaId),
				selectedRef.column)) {
				editText.setEnabled(true);
				unlinkButton.setEnabled(false);
				showKeyboardAndScroll();
			} else {
				editText.setEnabled(false);
				unlinkButton.setEnabled(true);
			}
		} else {
			editText.setEnabled(false);
			unlinkButton.setEnabled(false);
			okButton.setEnabled(false);
		}

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE &&
					v.getId() == editText.getId()) {
					/* Do not allow committing edit in the tutorial
					 * unless we already reached the required step. */
					if (helpStep <= 0 || helpStep == 3) {
						if (helpStep > 0)
							setHelpStep(4);
						commitEdit();
					}
					return true;
				}
				return false;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Same tutorial gate as the keyboard Done action.
				if (helpStep > 0) {
					if (helpStep != 3) {
						return;
					}
					setHelpStep(4);
				}
				commitEdit();
			}
		});

		unlinkButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clearing the reference makes a later commitEdit store a typed value instead of a
				// link.
				selectedRef.reference = null;
				/* Point the cell back to its own default value. */
				String column = selectedRef.column;
				// rawQuery only runs the statement when the cursor is first moved, so moveToFirst
				// is what applies the update.
				Cursor cursor = database.db.rawQuery("update formula set "
					+ column + " = " + column + "_default where _id = "
					+ selectedRef.formulaId, null);
				cursor.moveToFirst();
				cursor.close();
				database.calculate();
				highlightRelatedCells(selectedRef);
				pagerAdapter.getFragment(currentPage).reloadData();
				unlinkButton.setEnabled(false);
				String val = database.getVariableValue(String
					.valueOf(selectedRef.formulaId), selectedRef.column);
				val = decimalFormat.format(Double.valueOf(val));
				editText.setEnabled(true);
				editText.setText(val);
				editText.setSelection(val.length());
				showKeyboardAndScroll();
			}
		});
		
		/* So we show the tutorial dialog only on first run. We check
		 * this by seeing if the database was created for the first
		 * time. We know this by examining a field, which is set to
		 * true if the database helper created the first time. */
		showHelpTooltip();
		if (helpDialog != null)
			helpDialog.show();
		// The created flag is cleared at once, so recreating the view does not offer the tutorial
		// again.
		if (database.created) {
			database.created = false;
			helpDialog = new AlertDialog.Builder(getActivity());
			helpDialog.setTitle(R.string.dialog_help_title);
			helpDialog.setMessage(R.string.dialog_help_message);
			helpDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog,
						int which) {
						setHelpStep(1);
						helpDialog = null;
					}
				}
			);
			helpDialog.setNegativeButton(R.string.dialog_help_skip,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog,
						int which) {
						helpDialog = null;
					}
				}
			);
			// The dialog cannot be dismissed without a choice. Both buttons null helpDialog so it
			// is not shown again.
			helpDialog.setCancelable(false);
			helpDialog.show();
		}
		
		pagerAdapter = new WorkbookPagerAdapter(getActivity()
			.getSupportFragmentManager(), database);
		pager = (ViewPager) v.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		updateHelpVisibility(pagerAdapter);
		updateDeleteVisibility(pagerAdapter);
		pageIndicator = (TitlePageIndicator) v
			.findViewById(R.id.indicator);
		pageIndicator.setViewPager(pager);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// currentPage selects the workbook for workbookIdAt, for the tutorial lookups and
				// for refresh calls. The page coming on screen may show rows that a change on
				// another page has made old, so it is reloaded; a page not built yet loads them.
				currentPage = position;
				final FormulaListFragment page = pagerAdapter.getFragment(position);
				if (page != null) {
					page.reloadData();
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		return v;
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		if (database.helper != null) {
			database.helper.close();
		}
	}
	
	/* Handles the options selected from the action bar menu.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// The id of the workbook on the current page, which every menu action below works on.
		final long workbookId = database.workbookIdAt(currentPage);
		switch (item.getItemId()) {
			case R.id.menu_add_workbook: {
				// Without premium, a workbook can be added only while fewer than two exist.
				if (database.getWorkbookCount() < 2 || premiumPurchased) {
					ContentValues values = new ContentValues();
					// The placeholder name is replaced by the resource string plus the new row id.
					// For example, row 5 becomes "<workbook> 5".
					values.put("wb_name", "New");
					long newWorkbookId = database.db.insert("workbook", null, values);
					String name = database.context.getResources()
						.getString(R.string.workbook) + " " + newWorkbookId;
					Cursor cursor = database.db.rawQuery("update workbook set "
						+ "wb_name = ? where _id = " + newWorkbookId,
						new String[] { name });
					cursor.moveToFirst();
					cursor.close();
					pagerAdapter.notifyDataSetChanged();
					// Jumps to the newly appended workbook, which is always last.
					pageIndicator.setCurrentItem(pagerAdapter.getCount() - 1);
					pageIndicator.notifyDataSetChanged();
					updateHelpVisibility(pagerAdapter);
					updateDeleteVisibility(pagerAdapter);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.dialog_buy_premium_for_workbook_title);
					alert.setMessage(R.string.dialog_buy_premium_for_workbook);
					alert.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog,
								int whichButton) {
								onBuyPremium();
							}
						}
					);
					alert.setNeutralButton(R.string.menu_why_premium,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog,
								int which) {
								new PremiumDialog(FormulaEditorFragment.this)
									.show(getFragmentManager(), "premium_dialog");
							}
						}
					);
					alert.setCancelable(false);
					alert.show();
				}
				return true;
			}
			case R.id.menu_show_help: {
				Cursor cursor = database.db.rawQuery("select count(_id) from "
					+ "formula where f_workbook_id = " + workbookId, null);
				int count;
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				} else {
					count = 0;
				}
				cursor.close();
				/* The tutorial needs two formulas with default values. */
				if (count >= 2) {
					ListView list = (ListView) pager.findViewWithTag(
						"workbook_tag_" + workbookId);
					database.resetVariables(String.valueOf(((FormulaTag) list
						.getChildAt(0).findViewById(R.id.var_a)
						.getTag()).formulaId));
					database.resetVariables(String.valueOf(((FormulaTag) list
						.getChildAt(1).findViewById(R.id.var_a)
						.getTag()).formulaId));
					database.calculate();
					pagerAdapter.getFragment(currentPage).reloadData();
				}
				if (count == 0) {
					database.addFormula(workbookId);
					++count;
				}
				if (count == 1) {
					database.addFormula(workbookId);
					pagerAdapter.getFragment(currentPage).reloadData();
				}
				// The short delay lets the refreshed list build the rows that the tutorial
				// tooltips anchor to.
				new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							setHelpStep(1);
						}
					}, 100);
				return true;
			}
			case R.id.menu_add_formula: {
				database.addFormula(workbookId);
				pagerAdapter.getFragment(currentPage).reloadData();
				return true;
			}
			case R.id.menu_activate_premium: {
				new PremiumDialog(this)
					.show(getFragmentManager(), "premium_dialog");
				return true;
			}
		}
		// Delete and privacy are handled after the switch. Unknown items return false.
		int id = item.getItemId();
		if (id == R.id.menu_delete_workbook) {
			database.deleteWorkbook(workbookId);
			database.calculate();
			refreshPages();
			updateHelpVisibility(pagerAdapter);
			updateDeleteVisibility(pagerAdapter);
			return true;
		} else if (id == R.id.privacy) {
			startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://privacy.example/en/privacy-policy/")));
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the premiumPurchased flag to true and hide the option
	 * to activate premium from the menu.
	 */
	final void onPremiumPurchased() {
		// Lifts the two-workbook limit checked in onOptionsItemSelected.
		premiumPurchased = true;
		premiumVisible = false;
		try {
			menu.findItem(R.id.menu_activate_premium)
				.setVisible(premiumVisible);
		} catch (NullPointerException ignored) {}
	}
	
	/**
	 * Refreshes the workbook pages, the adapter and the
	 * pageIndicator.
	 */
	public final void refreshPages() {
		pagerAdapter.advanceIds();
		pagerAdapter.notifyDataSetChanged();
		pageIndicator.notifyDataSetChanged();
	}
	
	/**
	 * Shows the soft keyboard and scrolls the list to the
	 * selected cell.
	 */
	private void showKeyboardAndScroll() {
		InputMethodManager imm = (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		// The cell's grandparent view is the list row whose position is scrolled to. A missing
		// list or parent is ignored.
		if (selectedRef.view != null) {
			try {
				final ListView list = (ListView) pager.findViewWithTag(
					"workbook_tag_" + database.workbookIdAt(currentPage));
				final int position = list.getPositionForView((View) selectedRef.view
					.getParent().getParent());
				pager.postDelayed(new Runnable() {
					@Override public void run() {
						list.smoothScrollToPosition(position);
					}
				}, 600);
			} catch (NullPointerException ignored) {}
		}
	}
	
	/**
	 * Updates the selected reference value.
	 */
	private void commitEdit() {
		if (selectedRef != null) {
			// With no reference, the typed text becomes the literal value. Empty text is stored as
			// "0".
			if (selectedRef.reference == null) {
				/* v1 or v2 should be set to the value in the
				 * edit text view */
				String revert = database.getVariableValue(String.valueOf(
					selectedRef.formulaId), selectedRef.column);
				String value = editText.getText().toString();
				if (value.equals(""))
					value = "0";
				database.setVariableValue(String.valueOf(
					selectedRef.formulaId), selectedRef.column, value);
				int result = database.calculate();
				// On a nonzero calculate() result, the previous value is restored and
				// recalculated.
				if (result != 0) {
					ErrorNotifier.show(getActivity(), result);
					database.setVariableValue(String.valueOf(
						selectedRef.formulaId), selectedRef.column, revert);
					database.calculate();
				}
			} else {
				/* v1 or v2 should be set to point to the result
				 * cell in another formula */
				String revert = database.getColumnValue(String.valueOf(
					selectedRef.formulaId), selectedRef.column);
				String target = database.getColumnValue(String.valueOf(
					selectedRef.reference.formulaId), selectedRef.reference.column);
				boolean circular;
				// Linking a variable to its own formula's result is rejected with error 1 before
				// the column changes. Longer cycles are left to calculate().
				if (target.equals(database.getColumnValue(String.valueOf(
					selectedRef.formulaId), "f_result_id"))) {
					circular = true;
				} else {
					database.updateColumn(String.valueOf(selectedRef.formulaId),
						selectedRef.column, target);
					circular = false;
				}
				if (circular) {
					ErrorNotifier.show(getActivity(), 1);
					database.updateColumn(String.valueOf(selectedRef.formulaId),
						selectedRef.column, revert);
				} else {
					int result = database.calculate();
					if (result != 0) {
						ErrorNotifier.show(getActivity(), result);
						database.updateColumn(String.valueOf(selectedRef.formulaId),
							selectedRef.column, revert);
						database.calculate();
					}
				}
			}
			// The selection is cleared whether the commit succeeded or was rolled back.
			clearSelection();
		}
	}
	
	/**
	 * Show a tutorial step.
	 */
	private void showHelpTooltip() {
		try {
			// The first time through, there is no tooltip yet, so the failure is ignored.
			tooltip.remove();
		} catch (Throwable ignored) {}
		if (helpStep == 0) return;
		// Runs after a delay so that the list rows exist when tooltips are anchored.
		pager.postDelayed(new Runnable() {
			@Override public void run() {
				ListView list = (ListView) pager.findViewWithTag(
					"workbook_tag_" + database.workbookIdAt(currentPage));
				// Steps run in this order. Step 1 is var_a on row 0, then the edit text, then OK,
				// then result on row 0 (tap). Then come var_b on row 1, result on row 0, var_b on
				// row 1 (tap), and the operation on row 0. After that, result on row 0 and row 1
				// (taps), then the closing dialog.
				switch (helpStep) {
					case 1: {
						try {
							tooltipStyle.setText(R.string.help_step_1);
							tooltip = tooltipLayout.addTooltip(tooltipStyle,
								list.getChildAt(0).findViewById(R.id.var_a));
							// The options menu stays hidden for the whole tutorial. It is restored
							// only when the final dialog is accepted.
							setHasOptionsMenu(false);
						} catch (Throwable e) {
							/* Disable the tutorial, in case
							 * we don't get a workbook. */
							setHelpStep(0);
							e.printStackTrace();
						}
					} break;
					case 2: {
						tooltipStyle.setText(R.string.help_step_2);
						tooltip = tooltipLayout.addTooltip(tooltipStyle, editText);
						// Moves to step 3 on the first change made while the text was non-empty.
						// The watcher then removes itself so later edits do not re-trigger it.
						editText.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
								editLength = s.length();
							}
							@Override
							public void onTextChanged(CharSequence s,
								int start, int before, int count) {}
							@Override
							public void afterTextChanged(Editable s) {
								if (editLength > 0) {
									editLength = 0;
									setHelpStep(3);
									/* No longer needed. */
									editText.removeTextChangedListener(this);
								}
							}
						});
					} break;
					case 3: {
						tooltipStyle.setText(R.string.help_step_3);
						tooltip = tooltipLayout.addTooltip(tooltipStyle, okButton);
					} break;
					case 4: {
						tooltipStyle.setText(R.string.help_step_4);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(0).findViewById(R.id.result));
						tooltip.setOnToolTipViewClickedListener(new Tooltip.TooltipClickListener() {
							@Override public void onTooltipClicked() {
								tooltip.setOnToolTipViewClickedListener(null);
								setHelpStep(5);
							}
						});
					} break;
					case 5: {
						tooltipStyle.setText(R.string.help_step_5);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(1).findViewById(R.id.var_b));
					} break;
					case 6: {
						tooltipStyle.setText(R.string.help_step_6);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(0).findViewById(R.id.result));
					} break;
					case 7: {
						tooltipStyle.setText(R.string.help_step_7);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(1).findViewById(R.id.var_b));
						tooltip.setOnToolTipViewClickedListener(new Tooltip.TooltipClickListener() {
							@Override public void onTooltipClicked() {
								tooltip.setOnToolTipViewClickedListener(null);
								setHelpStep(8);
							}
						});
					} break;
					case 8: {
						tooltipStyle.setText(R.string.help_step_8);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(0).findViewById(R.id.operation));
					} break;
					case 9: {
						tooltipStyle.setText(R.string.help_step_9);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(0).findViewById(R.id.result));
						tooltip.setOnToolTipViewClickedListener(new Tooltip.TooltipClickListener() {
							@Override public void onTooltipClicked() {
								tooltip.setOnToolTipViewClickedListener(null);
								setHelpStep(10);
							}
						});
					} break;
					case 10: {
						tooltipStyle.setText(R.string.help_step_10);
						tooltip = tooltipLayout.addTooltip(tooltipStyle,
							list.getChildAt(1).findViewById(R.id.result));
						tooltip.setOnToolTipViewClickedListener(new Tooltip.TooltipClickListener() {
							@Override public void onTooltipClicked() {
								tooltip.setOnToolTipViewClickedListener(null);
								setHelpStep(11);
							}
						});
					} break;
					case 11: {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.dialog_help2_title);
						TextView tv = new TextView(getActivity());
						tv.setText(R.string.dialog_help2_message);
						tv.setTextSize(13);
						alert.setView(tv);
						alert.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog,
									int whichButton) {
									// Ends the tutorial and brings the options menu back.
									setHasOptionsMenu(true);
									setHelpStep(0);
								}
							}
						);
						alert.setCancelable(false);
						alert.show();
					} break;
				}
			}
		}, 100);
	}
	
	/**
	 * Clears the selected reference, and resets all the cell backgrounds
	 * to their default color.
	 */
	public void clearSelection() {
		// Resets the editor to its idle state and repaints the current page without highlights.
		selectedRef = null;
		highlighted.clear();
		editText.setText("");
		editText.setEnabled(false);
		unlinkButton.setEnabled(false);
		okButton.setEnabled(false);
		pagerAdapter.getFragment(currentPage).reloadData();
	}
}
