/*
 * Builds a themed feedback dialog with six radio options and a negative button. The Builder
 * inflates the layout, preselects the option given by feedbackPosition, and reports each later
 * selection change straight to an OnFeedBackListener with the option's text and zero-based index.
 * There is no confirm step: picking a different option is what triggers onPositiveClick, while the
 * negative button only forwards to its listener. Callers set listeners on the Builder, then call
 * create and show the returned dialog themselves.
 */
package com.selrorel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selrorel.sharing.R;

public class FeedBackDialog extends Dialog {

	public FeedBackDialog(Context context, int theme) {
		super(context, theme);
	}

	public FeedBackDialog(Context context) {
		super(context);
	}

	/**
	 * Collects the context, the initial option index and the two listeners. The callbacks built in
	 * create read the listener fields when they fire, so a listener set after create still takes
	 * effect on that dialog.
	 */
	public static class Builder {
		private Context context;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private OnFeedBackListener positiveButtonClickListener;
		/**
		 * Zero-based index of the option checked when the dialog opens; 0 to 5 map to the six
		 * buttons in order, and any other value leaves none checked.
		 */
		private int feedbackPosition = 0;
		/**
		 * Reassigned on each create call, so these fields point at the views of the most recently
		 * created dialog.
		 */
		private RadioGroup radioGroup;
		private RadioButton radioButton1;
		private RadioButton radioButton2;
		private RadioButton radioButton3;
		private RadioButton radioButton4;
		private RadioButton radioButton5;
		private RadioButton radioButton6;

		public Builder(Context context, int feedbackPosition) {
			this.context = context;
			this.feedbackPosition = feedbackPosition;
		}

		public Builder setMessage(String message) {
			return this;
		}

		public Builder setMessage(int message) {
			return this;
		}

		public Builder setTitle(int title) {
			return this;
		}

		public Builder setTitle(String title) {
			return this;
		}

		public Builder setContentView(View v) {
			return this;
		}

		public Builder setPositiveButton(OnFeedBackListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}
		

		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		public FeedBackDialog create() {
			// instantiate the dialog with the custom Theme
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final FeedBackDialog dialog = new FeedBackDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(R.layout.cshare_feedback_dialog_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(layout);
			
			radioGroup = (RadioGroup) layout.findViewById(R.id.radio_group);
			radioButton1 = (RadioButton) layout.findViewById(R.id.feed_back_type1);
			radioButton1.setButtonDrawable(R.drawable.cshare_style_button_subject);
			radioButton2 = (RadioButton) layout.findViewById(R.id.feed_back_type2);
			radioButton2.setButtonDrawable(R.drawable.cshare_style_button_subject);
			radioButton3 = (RadioButton) layout.findViewById(R.id.feed_back_type3);
			radioButton3.setButtonDrawable(R.drawable.cshare_style_button_subject);
			radioButton4 = (RadioButton) layout.findViewById(R.id.feed_back_type4);
			radioButton4.setButtonDrawable(R.drawable.cshare_style_button_subject);
			radioButton5 = (RadioButton) layout.findViewById(R.id.feed_back_type5);
			radioButton5.setButtonDrawable(R.drawable.cshare_style_button_subject);
			radioButton6 = (RadioButton) layout.findViewById(R.id.feed_back_type6);
			radioButton6.setButtonDrawable(R.drawable.cshare_style_button_subject);
			Button negativeButton = (Button) layout
						.findViewById(R.id.negativeButton);
				// The dialog is passed as the DialogInterface together with BUTTON_NEGATIVE;
				// nothing here dismisses it, so closing it is up to the listener.
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
						}
					}
				});

			// Preselection runs before the change listener is attached below, so the initial check
			// does not call onPositiveClick; for example, feedbackPosition 2 silently checks the
			// third button.
			switch (feedbackPosition) {
			case 0:
				radioButton1.setChecked(true);
				break;
			case 1:
				radioButton2.setChecked(true);
				break;
			case 2:
				radioButton3.setChecked(true);
				break;
			case 3:
				radioButton4.setChecked(true);
				break;
			case 4:
				radioButton5.setChecked(true);
				break;
			case 5:
				radioButton6.setChecked(true);
				break;
			default:
				break;
			}
			// Fires whenever the checked button changes. The checked id is matched to its button,
			// and the listener receives that button's string resource and the same zero-based
			// index used by feedbackPosition; for example, choosing feed_back_type4 sends
			// cshare_feed_back_type_4 and 3.
			radioGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {

							// Reads the id from the group instead of using checkedId; an id
							// matching none of the six buttons sends nothing.
							int radioButtonId = group
									.getCheckedRadioButtonId();
							if (radioButtonId == R.id.feed_back_type1) {
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onPositiveClick(
													dialog,
													context.getResources().getString(
															R.string.cshare_feed_back_type_1),
													0);
								}
							} else if (radioButtonId == R.id.feed_back_type2) {
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onPositiveClick(
													dialog,
													context.getResources().getString(
															R.string.cshare_feed_back_type_2),
													1);
								}
							} else if (radioButtonId == R.id.feed_back_type3) {
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onPositiveClick(
													dialog,
													context.getResources().getString(
															R.string.cshare_feed_back_type_3),
													2);
								}
							} else if (radioButtonId == R.id.feed_back_type4) {
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onPositiveClick(
													dialog,
													context.getResources().getString(
															R.string.cshare_feed_back_type_4),
													3);
								}
							} else if (radioButtonId == R.id.feed_back_type5) {
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onPositiveClick(
													dialog,
													context.getResources().getString(
															R.string.cshare_feed_back_type_5),
													4);
								}
							} else if (radioButtonId == R.id.feed_back_type6) {
								if (positiveButtonClickListener != null) {
									positiveButtonClickListener
											.onPositiveClick(
													dialog,
													context.getResources().getString(
															R.string.cshare_feed_back_type_6),
													5);
								}
							}
						}
					});

			return dialog;
		}
	}

	/**
	 * Receives the dialog, the chosen option's localized text and its zero-based index, which can
	 * be passed back as feedbackPosition to reopen the dialog with that option checked.
	 */
	public interface OnFeedBackListener {
		public void onPositiveClick(DialogInterface dialog,
				String feedBackMessage, int feedbackPosition);
	}
}
