/*
 * Shows one workbook's formulas as a list. onCreate opens its own FormulaDatabase and maps the
 * page position to a workbook id. onCreateView binds rows through a SimpleCursorAdapter fed by a
 * FormulaCursorLoader, tagging each cell button with a FormulaTag and wiring it to the host
 * activity's click listener. Context menu actions rewrite f_weight to reorder rows, insert rows,
 * unlink variables or delete a row, then reload the cursor. The host activity must implement both
 * View.OnClickListener and FormulaListHost, which supplies the selected and highlighted tags and
 * the tutorial step.
 */
package com.jalrenor.labs.spreadsheet;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FormulaListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Reads the formula id from the FormulaTag that the view binder put on the pressed row's var_a
	 * button. It is returned as a string because every caller splices it into SQL text.
	 */
	private static String getSelectedCellId(final MenuItem item) {
		return String.valueOf(
				((FormulaTag)(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.findViewById(R.id.var_a).getTag())).formulaId
		);
	}

	/**
	 * The fragment keeps only its page index; onCreate turns it into a workbook id through the
	 * store.
	 */
	static FormulaListFragment newInstance(int position) {
		FormulaListFragment f = new FormulaListFragment();
		// Supply position input as an argument.
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	
	private SimpleCursorAdapter adapter;
	private View.OnClickListener clickListener;	
	private FormulaListHost host;
	private ListView listView;
	private FormulaDatabase store;
	private DecimalFormat decimalFormat;
	private int position;

	/**
	 * Set once in onCreate from the position argument. The loader and the workbook-scoped queries
	 * use it.
	 */
	private long workbookId;
	
	/**
	 * forceLoad re-runs the query of the loader set up in onCreateView, and onLoadFinished then
	 * swaps the fresh cursor in. The isAdded check skips this when no activity is attached.
	 */
	public final void reloadData() {
		if (isAdded()) {
			getLoaderManager().getLoader(0).forceLoad();
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity has to implement both interfaces. A failed cast of either is rethrown with
		// the activity's toString in the message.
		try {
			clickListener = (View.OnClickListener) activity;
			host = (FormulaListHost) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnClickListener");
		}
	}

	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		
		// Every page gets the item; only the page on screen, whose row was pressed, handles it.
		if (!getUserVisibleHint()) {
			return false;
		}
		// Cases that break reach the reload at the end of the method. The reordering and delete
		// cases reload and return on their own.
		final StringBuilder buffer = new StringBuilder();
		Cursor cursor;
		
		switch (item.getItemId()) {
			case R.id.context_menu_add_above:
					// Averages the selected weight with the one just before it: for a selection at
					// 4 with 2 before it, the new row gets 3. For the first row secondWeight stays
					// 0, so the new row gets half the selected weight.
					double firstWeight = 0;
					double secondWeight = 0;
					buffer.append("select f_weight from formula ")
						.append("where f_weight <= ")
						.append("( select f_weight from formula where _id = ")
						.append(getSelectedCellId(item))
						.append(") order by f_weight desc limit 2");
					cursor = store.db.rawQuery(buffer.toString(), null);
					if (cursor.moveToFirst()) {
						firstWeight = cursor.getDouble(0);
						if (cursor.move(1)) {
							secondWeight = cursor.getDouble(0);
						}
					}
					cursor.close();
					store.insertFormula(workbookId, (firstWeight + secondWeight) / 2);
				break;
			case R.id.context_menu_add_below:
					// Averages the selected weight with the next one: selected 4 and next 6 give
					// 5. With no next row secondWeight stays 0, and the new row gets the selected
					// weight plus 1.
					firstWeight = 0;
					secondWeight = 0;
					buffer.append("select f_weight from formula ")
						.append("where f_weight >= ")
						.append("( select f_weight from formula where _id = ")
						.append(getSelectedCellId(item))
						.append(") order by f_weight limit 2");
					cursor = store.db.rawQuery(buffer.toString(), null);
					if (cursor.moveToFirst()) {
						firstWeight = cursor.getDouble(0);
						if (cursor.move(1)) {
							secondWeight = cursor.getDouble(0);
						}
					}
					cursor.close();
					store.insertFormula(workbookId, secondWeight != 0 ? (firstWeight + secondWeight) / 2 : firstWeight + 1);				
				break;
			case R.id.context_menu_to_bottom:
				// Takes the single highest weight in the formula table. The selected row gets one
				// more than it, unless the selected row already holds it.
				buffer.append("select _id, f_weight from formula ")
					.append("order by f_weight desc limit 1");
				final String id = getSelectedCellId(item);
				final String bottomId;
				double maxWeight = 0;
				cursor = store.db.rawQuery(buffer.toString(), null);
				if (cursor.moveToFirst()) {
					bottomId = cursor.getString(0);
					maxWeight = cursor.getDouble(1);
				} else {
					bottomId = null;
				}
				cursor.close();
				if (!bottomId.equals(id)) {
					store.setWeight(id, ++maxWeight);
				}
				reloadData();
				return true;
			// Uses the two weights after the selected row in its workbook. The midpoint lands after
			// the next row: with 3 and 5 following, the row gets 4. If only one row follows, it gets
			// one past it. With nothing after, firstWeight stays 0 and nothing moves.
			case R.id.context_menu_to_down:
				firstWeight = 0;
				secondWeight = 0;
				buffer.append("select f_weight from formula ")
					.append("where f_weight > ")
					.append("( select f_weight from formula where _id = ")
					.append(getSelectedCellId(item))
					.append(") and f_workbook_id = ? order by f_weight limit 2");
				cursor = store.db.rawQuery(buffer.toString(), new String[] { String.valueOf(workbookId) });
				if (cursor.moveToFirst()) {
					firstWeight = cursor.getDouble(0);
					if (cursor.move(1)) {
						secondWeight = cursor.getDouble(0);
					}
				}
				cursor.close();
				if (firstWeight != 0) {
					double result = secondWeight != 0 ? (firstWeight + secondWeight) / 2 : firstWeight + 1; 
					store.setWeight(getSelectedCellId(item), result);
				}
				reloadData();
				return true;
			case R.id.context_menu_to_top:
				// Takes the lowest weight in the formula table and gives the selected row half of
				// it. With a lowest weight of 2, the row gets 1 and sorts first; nothing changes
				// if the row already is the lowest.
				buffer.append("select _id, f_weight from formula ")
					.append("order by f_weight limit 1");
				final String idn = getSelectedCellId(item);
				String topId = null;
				double minWeight = 0;
				cursor = store.db.rawQuery(buffer.toString(), null);
				if (cursor.moveToFirst()) {
					topId = cursor.getString(0);
					minWeight = cursor.getDouble(1);
				}
				cursor.close();
				if (!topId.equals(idn)) {
					store.setWeight(idn, minWeight/2);
				}
				reloadData();
				return true;
			// Uses the two weights below the selected row in its workbook. With 3 and 1 below, the
			// row gets 2, placing it before the previous row. If only 3 is below, it gets 1.5. With
			// none below, the result is 0 and nothing moves.
			case R.id.context_menu_to_up:
				firstWeight = 0;
				secondWeight = 0;
				buffer.append("select f_weight from formula ")
					.append("where f_weight < ")
					.append("( select f_weight from formula where _id = ")
					.append(getSelectedCellId(item))
					.append(") and f_workbook_id = ? order by f_weight desc limit 2");
				cursor = store.db.rawQuery(buffer.toString(), new String[] { String.valueOf(workbookId) });
				if (cursor.moveToFirst()) {
					firstWeight = cursor.getDouble(0);
					if (cursor.move(1)) {
						secondWeight = cursor.getDouble(0);
					}
				}
				cursor.close();
				final double result = (firstWeight + secondWeight) / 2;
				if (result != 0) {
					store.setWeight(getSelectedCellId(item), result);
				}
				reloadData();
				return true;
			// Resets the row's variable links, then recalculates so the reload at the end shows
			// the new values.
			case R.id.context_menu_unlink_all:
				store.resetVariables(getSelectedCellId(item));
				store.calculate();
				break;
			case R.id.context_menu_delete:
				final String rowId = getSelectedCellId(item);
				// Collects the row's default a and b variable ids and its result id. These are the
				// vars rows removed along with the formula.
				buffer.append("select f_variable_a_id_default, f_variable_b_id_default, f_result_id").append(" from formula where _id = ").append(rowId);
				final List<String> vars = new ArrayList<String>();
				cursor = store.db.rawQuery(buffer.toString(), null);
				if (cursor.moveToFirst()) {
					vars.add(cursor.getString(0));
					vars.add(cursor.getString(1));
					vars.add(cursor.getString(2));
				}
				cursor.close();
				// The row's variables must not be used by any other formula
				buffer.setLength(0);
				buffer.append("select _id from formula where _id != ").append(rowId).append(" and ")
					.append("(f_variable_a_id in (").append(FormulaDatabase.join(vars)).append(")")
					.append(" or f_variable_b_id in (").append(FormulaDatabase.join(vars)).append("))");
				cursor = store.db.rawQuery(buffer.toString(), null);
				// Any matching row means another formula reads one of these vars.
				final boolean varsInUse = cursor.moveToFirst();
				cursor.close();
				// A shared variable stops the delete, and code 3 is handed to ErrorNotifier
				// instead.
				int errorCode = varsInUse ? 3 : 0;

				if (errorCode == 0) {
					buffer.setLength(0);
					buffer.append("delete from formula where _id = ").append(rowId);
					cursor = store.db.rawQuery(buffer.toString(), null);
					// Moving the cursor is what makes rawQuery execute the statement. It runs one
					// statement only, so the vars go in a second one.
					cursor.moveToFirst();
					cursor.close();
					cursor = store.db.rawQuery("delete from vars where _id in (" + FormulaDatabase.join(vars) + ")", null);
					cursor.moveToFirst();
					cursor.close();
				}
				if (errorCode == 0) {
		            reloadData();
		            // Only a successful delete calls the host's refresh in addition to reloading
		            // this list.
		            host.refresh();
				} else {
					ErrorNotifier.show(getActivity(), errorCode);
				}	            
				return true;
			// Other item ids go to the Fragment default, which returns false.
			default:
				return super.onContextItemSelected(item);
		}
		reloadData();
		return true;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its store and fields across configuration changes. onCreate
		// then runs once, and the connection opened here stays open until onDestroy.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		store = new FormulaDatabase(getActivity());
		
		// Open a connection to data.
		store.open();

		// Without arguments the fragment shows the workbook at position 0.
		position = getArguments() != null ? getArguments().getInt("position") : 0;
		workbookId = store.workbookIdAt(position);

		// The decimal separator is forced to '.' whatever the locale. The '#.#' pattern with up to
		// eight fraction digits drops trailing zeros, so 2.5 prints as 2.5 and 3.0 as 3.
		final Locale locale = getResources().getConfiguration().locale;
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("#.#", symbols);

        decimalFormat.setMaximumFractionDigits(8);
	}

	// super.onDestroy destroys the loader and its cursor first.
	@Override
	public final void onDestroy() {
		super.onDestroy();
		store.helper.close();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is inflated only while no tutorial runs; during it the list offers no context actions.
		if (host.getHelpStep() == 0) {
			final MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// The loader id is ignored; every loader made here reads the workbook chosen in onCreate.
		return new FormulaCursorLoader(getActivity(), store, workbookId);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_flist, container, false);

		// The root view's tag carries the workbook id, so the page's view can be found by that
		// string.
		v.setTag("workbook_tag_" + workbookId);

		// Column names pair in order with the views below; the view binder does the actual binding
		// and reads columns by index.
		final String[] from = new String[] { "f_operation",
						"f_comment",
						"f_variable_a_id",
						"f_variable_b_id",
						"f_result_id", };
		final int[] to = new int[] { R.id.operation, 
				R.id.comment, 
				R.id.var_a, 
				R.id.var_b, 
				R.id.result, };
		// The adapter starts without a cursor until onLoadFinished supplies one.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_formula, null, from, to, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
				String value;
				final FormulaTag tag;
				// Cursor indexes follow the loader's select list: 0 is the formula id, 1 the
				// operation, 2 the comment, 3 and 4 the a and b values, and 5 the result.
				switch (view.getId()) {
					case R.id.comment:
						value = cursor.getString(2);
						if ((value != null) && !value.isEmpty()) {
							final TextView t = (TextView) view;
							t.setText(value);
							t.setVisibility(View.VISIBLE);
						} else {
							// Row views are reused, so a row without a comment hides the last one's.
							view.setVisibility(View.GONE);
						}
						return true;
					case R.id.operation:
						// Each button's tag pairs the row id with its column name, so the shared
						// click listener receives both through the view.
						tag = new FormulaTag(cursor.getLong(0), "f_operation");
						tag.view = view;
						view.setTag(tag);
						((Button) view).setText(cursor.getString(1));
						break;
					case R.id.result:
						tag = new FormulaTag(cursor.getLong(0), "f_result_id");
						tag.view = view;
						view.setTag(tag);
						((Button) view).setText(decimalFormat.format(cursor.getDouble(5)));
						break;
					case R.id.var_a:
						tag = new FormulaTag(cursor.getLong(0), "f_variable_a_id");
						tag.view = view;
						view.setTag(tag);
						((Button) view).setText(decimalFormat.format(cursor.getDouble(3)));
						break;
					case R.id.var_b:
						tag = new FormulaTag(cursor.getLong(0), "f_variable_b_id");
						tag.view = view;
						view.setTag(tag);
						((Button) view).setText(decimalFormat.format(cursor.getDouble(4)));
						break;
					// Returning false lets the adapter bind any other view itself.
					default:
						return false;
				}
				// Every cell button goes to the activity's single listener, which receives the
				// tagged view.
				view.setOnClickListener(clickListener);
				
				// Tags compare by id and column, so a fresh tag matches a selected one. The colour
				// is reset to transparent otherwise because row views are reused.
				if ((host.selectedTag() != null) && (host.selectedTag().equals(tag))) {
					view.setBackgroundColor(0xffaaaaaa);
				} else if (host.getHighlightedTags().contains(tag)) {
					// The source flag is read from the stored highlighted tag, not the fresh one,
					// because equals ignores source.
					view.setBackgroundColor(host.getHighlightedTags().get(host.getHighlightedTags().indexOf(tag)).source ? 0xff8dd0eb : Color.LTGRAY);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
		});
		listView = (ListView) v.findViewById(R.id.formula_list);
		listView.setAdapter(adapter);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		// initLoader reuses loader 0 if the retained fragment already has one; otherwise
		// onCreateLoader makes it.
		getLoaderManager().initLoader(0, null, this);
		return v;
	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {
	}
 
	@Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor newCursor) {
		// swapCursor does not close the old cursor; the CursorLoader closes the one it replaces.
		adapter.swapCursor(newCursor);
	}

	/**
	 * Implemented by the hosting activity. The context menu is offered only when getHelpStep
	 * returns 0, and refresh is called after a successful delete.
	 */
	public interface FormulaListHost {

		FormulaTag selectedTag();

		int getHelpStep();

		ArrayList<FormulaTag> getHighlightedTags();

		void refresh();

	}
}
