/*
 * Builds, in code, the input form for one payment method of a channel and hands the collected
 * values to a registered OkClick when the user confirms. All state lives in static fields.
 * createView makes a new root layout; refresh fills it with a header, method tabs, one row per
 * ChannelInput, a confirm button and the method's message; tapping a method tab clears the root
 * and calls refresh again. Text fields and selectors write into inputMap as the user edits. The
 * confirm handler checks every name in needInput against inputMap, copies the values into p and
 * passes them with channel and paymethod to the callback, which must be set through setOkClick
 * first.
 */
package com.calrolin.android.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrolin.android.model.ChannelInput;
import com.calrolin.android.model.Channels;
import com.calrolin.android.model.InputSelectData;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.PaymentMethod;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputView {

	/**
	 * Root of the form currently shown. Each createView call replaces it, and the method tabs
	 * clear and refill whichever layout is stored here at click time.
	 */
	private static LinearLayout mainView = null;
	private static OkClick click = null;
	/**
	 * Parameters for the confirm callback; refresh recreates it, and only the confirm button fills
	 * it.
	 */
	private static Params p = null;
	private static String channel = null;
	private static String paymethod = null;
	/**
	 * Names of every input the current method declares, in order; each one needs a value in
	 * inputMap before the callback runs.
	 */
	private static List<String> needInput = null;
	/**
	 * Current value per input name. Text fields add or remove their entry as they change, and
	 * selectors always hold the key of the chosen option.
	 */
	private static Map<String, String> inputMap = null;
	/**
	 * Set to false when a confirm press finds a missing input; it decides whether the callback
	 * runs.
	 */
	private static boolean finishinput = false;

	/**
	 * Wraps the form in a white full-size ScrollView, so a form taller than the screen can scroll.
	 */
	public static ScrollView createView(final Activity activity, Channels c,
			PaymentMethod currentMethod) {
		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		sv.setBackgroundColor(Color.rgb(255, 255, 255));
		sv.addView(createView(activity, c, currentMethod, true));
		return sv;
	}

	/**
	 * Records the channel id that the confirm callback will receive, then builds the form for
	 * currentMethod into a fresh root layout.
	 */
	public static LinearLayout createView(final Activity activity, Channels c,
			PaymentMethod currentMethod, boolean scroll) {
		mainView = new LinearLayout(activity);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(l);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setBackgroundColor(Color.rgb(255, 255, 255));
		channel = c.getChannel();
		refresh(activity, c, currentMethod);

		return mainView;
	}

	/**
	 * Appends a full form for currentMethod to mainView without clearing it. Callers must start
	 * from an empty layout: createView makes a new one, and the method buttons call
	 * removeAllViews. needInput, inputMap and p are reset here, before createInputView refills
	 * them, so values from the previous method are dropped.
	 */
	private static void refresh(final Activity activity, final Channels c,
			final PaymentMethod currentMethod) {
		paymethod = currentMethod.getMethod();
		p = new Params();
		if (needInput == null)
			needInput = new ArrayList<String>();
		else
			needInput.clear();
		if (inputMap == null)
			inputMap = new HashMap<String, String>();
		else
			inputMap.clear();

		mainView.addView(createBackTab(activity, c, currentMethod));
		// Two identical 1 pixel rules stacked, giving a 2 pixel blue line under the header.
		mainView.addView(getDiv(activity, Color.rgb(28, 154, 226), 0, 0));
		mainView.addView(getDiv(activity, Color.rgb(28, 154, 226), 0, 0));
		mainView.addView(createMethodsTab(activity, c, currentMethod));

		LinearLayout block = addBlock(activity);
		block.addView(createInputView(activity, currentMethod));
		block.addView(createOkBtn(activity));
		mainView.addView(block);

		mainView.addView(addMessage(activity, c, currentMethod));
	}

	/**
	 * Header row holding a back button, two 1 pixel vertical rules (grey, then white) and the
	 * channel name.
	 */
	public static LinearLayout createBackTab(final Activity activity, Channels c,
			PaymentMethod currentMethod) {
		LinearLayout providerSelect = new LinearLayout(activity);
		providerSelect.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				Cutil.dip2px(activity, 50)));
		providerSelect.setOrientation(LinearLayout.HORIZONTAL);
		providerSelect.setBackgroundResource(ClassUtil.getDrawable(activity,
				"mobilev2_337_paylist_title_bg"));

		ImageButton ibtn = new ImageButton(activity);
		ibtn.setScaleType(ImageView.ScaleType.CENTER);

		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
				Cutil.dip2px(activity, 50), Cutil.dip2px(activity, 50));
		l.gravity = Gravity.CENTER_VERTICAL;
		ibtn.setLayoutParams(l);
		ibtn.setImageResource(ClassUtil.getDrawable(activity,
				"mobilev2_337_payback2"));
		ibtn.setBackgroundResource(ClassUtil.getDrawable(activity,
				"mobilev2_337_btn_imgback"));
		// Back closes the activity and then cancels the order through PayCenter.
		ibtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
				PayCenter.orderCancel();
			}
		});

		// Inside this method, this local TextView shadows the static channel field.
		TextView channel = new TextView(activity);
		LinearLayout.LayoutParams textl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textl.leftMargin = Cutil.dip2px(activity, 20);
		textl.gravity = Gravity.CENTER_VERTICAL;
		channel.setLayoutParams(textl);
		channel.setText(c.getName());
		channel.setTextSize(18);
		channel.setTextColor(Color.BLACK);
		providerSelect.addView(ibtn);
		providerSelect.addView(getDiv2(activity, Color.rgb(218, 218, 218), 0,
				0));
		providerSelect.addView(getDiv2(activity, Color.rgb(255, 255, 255), 0,
				0));
		providerSelect.addView(channel);
		return providerSelect;
	}

	/**
	 * Builds one equal-weight button per method of the channel, with vertical rules between them.
	 */
	public static LinearLayout createMethodsTab(final Activity activity, final Channels c, final PaymentMethod currentMethod) {
		LinearLayout providerSelect = new LinearLayout(activity);

		LinearLayout.LayoutParams mainl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mainl.setMargins(Cutil.dip2px(activity, 20), 0,
				Cutil.dip2px(activity, 20), 0);
		providerSelect.setLayoutParams(mainl);

		providerSelect.setOrientation(LinearLayout.HORIZONTAL);

		List<PaymentMethod> methods = c.getMethods();
		for (int i = 0; i < methods.size(); i++) {
			final PaymentMethod method = methods.get(i);
			Button button = new Button(activity);
			button.setText(method.getName());
			button.setTextColor(Color.rgb(114, 111, 111));
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			button.setLayoutParams(layout);
			button.setBackgroundResource(ClassUtil.getDrawable(activity,
					"mobilev2_337_paymethod_bg_off_2"));
			// Methods match by their getMethod string. The "on" background is applied only when
			// there are at least two methods, so a lone method keeps the "off" look.
			if (method.getMethod().equals(currentMethod.getMethod())) {
				button.setTextColor(Color.rgb(114, 111, 111));
				if (methods.size() > 1)
					button.setBackgroundResource(ClassUtil.getDrawable(activity,
							"mobilev2_337_paymethod_bg_on_2"));
			}
			// Separators go between buttons, never before the first, and are inset 15 dp at the
			// top and bottom.
			if (i != 0)
				providerSelect.addView(getDiv2(activity, Color.rgb(201, 201,
						201), 15, 15));
			providerSelect.addView(button);

			// The listener keeps the method it was built for. Tapping any tab, even the current
			// one, rebuilds the form, and all entered values are lost because refresh clears
			// inputMap.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mainView.removeAllViews();
					refresh(activity, c, method);
				}
			});
		}
		return providerSelect;
	}

	/**
	 * Full-width horizontal 1 pixel line; the side margins are given in dp.
	 */
	public static View getDiv(Activity activity, int color, int marginleft,
			int marginright) {
		View div = new View(activity);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		l.setMargins(Cutil.dip2px(activity, marginleft), 0,
				Cutil.dip2px(activity, marginright), 0);
		div.setLayoutParams(l);
		div.setBackgroundColor(color);
		return div;
	}

	/**
	 * Vertical 1 pixel line as tall as its parent; the top and bottom margins are given in dp.
	 */
	public static View getDiv2(Activity activity, int color, int margintop,
			int marginbot) {
		View div = new View(activity);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.MATCH_PARENT);
		l.setMargins(0, Cutil.dip2px(activity, margintop), 0,
				Cutil.dip2px(activity, marginbot));
		div.setLayoutParams(l);
		div.setBackgroundColor(color);
		return div;
	}

	/**
	 * Full-width solid block whose height is given in dp.
	 */
	public static View getFilling(Activity activity, int color, int height,
			int marginleft, int marginright) {
		View div = new View(activity);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				Cutil.dip2px(activity, height));
		l.setMargins(Cutil.dip2px(activity, marginleft), 0,
				Cutil.dip2px(activity, marginright), 0);
		div.setLayoutParams(l);
		div.setBackgroundColor(color);
		return div;
	}

	/**
	 * Stacks one row per declared input and appends each input name to needInput, which refresh
	 * must already have cleared.
	 */
	public static LinearLayout createInputView(final Activity activity,
			PaymentMethod method) {
		LinearLayout inputView = new LinearLayout(activity);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(Cutil.dip2px(activity, 10),
				Cutil.dip2px(activity, 20), Cutil.dip2px(activity, 10), 0);
		inputView.setLayoutParams(layout);
		inputView.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < method.getInputs().size(); i++) {
			ChannelInput input = method.getInputs().get(i);
			// Adds a gap only where the input type changes. For example, types text, text, select
			// give top margins of 0, 0 and 25 dp.
			int margintop = 0;
			if (i != 0) {
				if (input.getType().equals(
						method.getInputs().get(i - 1).getType())) {
					margintop = 0;
				} else {
					margintop = 25;
				}
			}
			inputView.addView(createInputView(activity, input, margintop));
			needInput.add(input.getName());
		}
		return inputView;

	}

	/**
	 * Builds a single row: an EditText for type "text", or a caption plus a grid or spinner for
	 * type "select". Any other type yields an empty row.
	 */
	public static LinearLayout createInputView(final Activity activity,
			final ChannelInput input, int margintop) {
		LinearLayout inputView = new LinearLayout(activity);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		inputView.setOrientation(LinearLayout.VERTICAL);
		layout.setMargins(0, Cutil.dip2px(activity, margintop), 0, 0);
		inputView.setLayoutParams(layout);

		if ("text".equals(input.getType())) {
			EditText edittext = new EditText(activity);
			edittext.setHint(input.getCaption());
			edittext.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			edittext.setBackgroundResource(ClassUtil.getDrawable(activity,
					"mobilev2_337_pay_methodinput_text_bg"));
			edittext.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
					String s = arg0.toString();
					// When Cutil.checkNull accepts the text, the entry is removed, so the confirm
					// check sees this input as missing rather than holding a stored value.
					if (Cutil.checkNull(s)) {
						inputMap.remove(input.getName());
					} else {
						inputMap.put(input.getName(), s);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}
			});
			inputView.addView(getFilling(activity, Color.rgb(230, 230, 230), 5,
					0, 0));
			inputView.addView(edittext);
		} else if ("select".equals(input.getType())) {
			TextView option = new TextView(activity);
			option.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			option.setPadding(5, 0, 0, Cutil.dip2px(activity, 10));
			option.setText(input.getCaption());
			option.setTextColor(Color.rgb(133, 133, 133));
			inputView.addView(option);

			// The options become a list sorted by InputSelectData.compareTo, so display order does
			// not follow the map's iteration order.
			final Map<String, String> optionMap = input.getOptions();
			final List<InputSelectData> valuesList = InputSelectData
					.getFromMap(optionMap);
			Collections.sort(valuesList, new Comparator<InputSelectData>() {

				@Override
				public int compare(InputSelectData lhs, InputSelectData rhs) {
					return lhs.compareTo(rhs);
				}

			});
			// The first sorted option is stored at once, matching the grid adapter's default
			// highlight at index 0 and the spinner's initial selection; this needs at least one
			// option.
			inputMap.put(input.getName(), valuesList.get(0).getKey());

			// An option_type of "grid" shows the options in a three-column grid; any other or
			// missing value uses a spinner.
			if (input.getOption_type() != null
					&& "grid".equals(input.getOption_type())) {
				NoScrollGrid gridView = new NoScrollGrid(activity);
				gridView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				final InputAdapter adapter = new InputAdapter(valuesList,
						activity);
				gridView.setAdapter(adapter);
				gridView.setNumColumns(3);
				// A transparent selector, so that only InputAdapter's on and off backgrounds show
				// the choice.
				gridView.setSelector(new ColorDrawable(0));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Stores the chosen key and then moves the highlight; both use the same
						// position in the sorted list.
						inputMap.put(
								input.getName(),
								valuesList.get(position).getKey());
						adapter.setSelect(position);

					}

				});
				inputView.addView(gridView);
			} else {
				Spinner spinner = new Spinner(activity);
				spinner.setAdapter(new InputSpinnerAdapter(valuesList, activity));
				LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Negative margins, in raw pixels, widen the spinner slightly past the row edges.
				spl.setMargins(-10, 0, -10, 0);
				spinner.setLayoutParams(spl);
				spinner.setPadding(0, 0, 0, 0);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Spinner positions index the same sorted valuesList that its adapter was
						// given.
						inputMap.put(
								input.getName(),
								valuesList.get(position).getKey());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				inputView.addView(spinner);
			}
		}
		return inputView;
	}

	/**
	 * Confirm button inside a padded row; its handler reads the static state that refresh set up.
	 */
	private static LinearLayout createOkBtn(final Activity activity) {
		LinearLayout okView = new LinearLayout(activity);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(Cutil.dip2px(activity, 10),
				Cutil.dip2px(activity, 20), Cutil.dip2px(activity, 10), 0);
		okView.setLayoutParams(layout);

		Button ok = new Button(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ok.setLayoutParams(lp);
		ok.setPadding(10, 20, 10, 20);
		ok.setBackgroundResource(ClassUtil.getDrawable(activity,
				"mobilev2_337_pay_method_dopay"));
		ok.setTextColor(Color.WHITE);
		ok.setText(ClassUtil.getResourceString(activity, "pay_card_confirm"));
		okView.addView(ok);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With no callback registered, a press is ignored and no input is checked.
				if (click == null)
					return;
				finishinput = true;
				// Stops at the first name with no entry, or with a value that Cutil.checkNull
				// accepts, and shows a single alert. Names checked before it have already been
				// added to p, which refresh created and this handler never resets, so every press
				// adds to the same Params.
				for (String s : needInput) {
					if (!inputMap.containsKey(s)
							|| Cutil.checkNull(inputMap.get(s))) {
						Cutil.alert(activity, ClassUtil.getResourceString(
								activity, "pay_input_error"), null);
						finishinput = false;
						break;
					} else {
						p.addParameter(s, inputMap.get(s));
					}
				}
				// The callback gets the channel stored by createView and the method stored by the
				// last refresh.
				if (finishinput)
					click.onClick(channel, paymethod, p);
			}
		});

		return okView;
	}

	/**
	 * Grey note under the block showing the method's message; the TextView is added even when
	 * there is no message, and is then left blank.
	 */
	private static LinearLayout addMessage(Activity activity, Channels c,
			PaymentMethod currentMethod) {
		LinearLayout view = new LinearLayout(activity);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(Cutil.dip2px(activity, 20),
				Cutil.dip2px(activity, 15), Cutil.dip2px(activity, 20), 0);
		view.setLayoutParams(layout);

		TextView msg = new TextView(activity);
		msg.setTextColor(Color.rgb(151, 150, 150));
		msg.setTextSize(14);
		if (!Cutil.checkNull(currentMethod.getMessage())) {
			msg.setText(currentMethod.getMessage());
		}
		view.addView(msg);

		return view;
	}

	/**
	 * Container with 20 dp side margins and bottom padding that holds the inputs and the confirm
	 * button.
	 */
	private static LinearLayout addBlock(Activity activity) {
		LinearLayout view = new LinearLayout(activity);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = Cutil.dip2px(activity, 20);
		layout.rightMargin = Cutil.dip2px(activity, 20);
		view.setLayoutParams(layout);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundResource(ClassUtil.getDrawable(activity,
				"mobilev2_337_pay_methodblock_bg"));
		view.setPadding(0, 0, 0, Cutil.dip2px(activity, 20));

		return view;
	}

	/**
	 * Must be called before the confirm button is pressed; the callback is static and shared by
	 * every form built here.
	 */
	public static void setOkClick(OkClick o) {
		click = o;
	}

	/**
	 * Receives the channel id, the method id and the collected parameters.
	 */
	interface OkClick {
		void onClick(String channel, String paymethod, Params params);
	}

	/**
	 * GridView高度设置，使GridView完整显示
	 */
	static class NoScrollGrid extends GridView {

		public NoScrollGrid(Context context) {
			super(context);
		}

		/**
		 * Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top two
		 * bits hold the mode. With AT_MOST, the grid measures every row instead of scrolling,
		 * which lets it sit inside the outer ScrollView.
		 */
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int expandSpec = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
	}
}
