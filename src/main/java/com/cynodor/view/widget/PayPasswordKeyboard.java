/*
 * Inflates a six-box payment password keypad and turns taps on its key views into KeyboardKey
 * values passed to handleKey. handleKey keeps the entered values in passwordDigits, calls
 * refreshDots so the boxes show how many are stored, and joins them into one string for the
 * PasswordListener when the sixth arrives. A long press on delete empties the entry. Callers get a
 * keypad through either getInstance method, which share one static cache, and add getRootView to
 * their own layout.
 */
package com.cynodor.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynodor.R;

import java.util.ArrayList;

/**
 * This is the keyboard used while you need to input pass word...
 */

@SuppressLint("InflateParams")
public class PayPasswordKeyboard implements View.OnClickListener {



	private View rootView;
	private RelativeLayout deleteButton;
	private LinearLayout zeroButton;
	private LinearLayout oneButton;
	private LinearLayout twoButton;
	private LinearLayout threeButton;
	private LinearLayout fourButton;
	private LinearLayout fiveButton;
	private LinearLayout sixButton;
	private LinearLayout sevenButton;
	private LinearLayout eightButton;
	private LinearLayout nineButton;
	private ImageView cancelButton;
	private ImageView pointButton;

	private ImageView passwordBox1;
	private ImageView passwordBox2;
	private ImageView passwordBox3;
	private ImageView passwordBox4;
	private ImageView passwordBox5;
	private ImageView passwordBox6;

	/**
	 * Holds one string per accepted key in entry order. It never holds more than six, because
	 * handleKey ignores add keys once six are stored.
	 */
	private ArrayList<String> passwordDigits = new ArrayList<>();
	/**
	 * This is null when the keypad is built through the one-argument constructor, and handleKey
	 * then skips the completion callback.
	 */
	private PasswordListener listener;
	/**
	 * The two-argument getInstance compares this by identity to decide whether the cached keypad
	 * belongs to the calling screen.
	 */
	private Context context;

	/**
	 * One cached keypad is shared by both getInstance methods, and whichever call builds it fixes
	 * its context and listener.
	 */
	private static PayPasswordKeyboard instance = null;

	/**
	 * The keyboard is rebuilt for a new screen, so a later detail screen gets its own listener
	 * instead of the first screen's.
	 */
	public static PayPasswordKeyboard getInstance(Context mContext, PasswordListener listener) {
		// If screen A builds the keypad, a call from screen B's context builds a new one. A repeat
		// call from A returns the cached keypad with A's first listener, and the new listener
		// argument is not stored.
		if (instance == null || instance.context != mContext) {
			instance = new PayPasswordKeyboard(mContext, listener);
		}
		return instance;
	}

	/**
	 * This constructor will construct the keyboard view, just make a listener
	 * that will be invoked when the user input the whole password.
	 * 
	 * @param mContext
	 * @param listener
	 */
	public PayPasswordKeyboard(Context mContext, PasswordListener listener) {
		super();
		initView(mContext,listener);
	}

	public PayPasswordKeyboard(Context mContext) {
		super();
		initView(mContext);
	}

	public static PayPasswordKeyboard getInstance(Context mContext) {
		// This builds only when nothing is cached, so it can return a keypad made for another
		// context that still holds that caller's listener.
		if (instance == null) {
			instance = new PayPasswordKeyboard(mContext);
		}
		return instance;
	}



	/**
	 * This method constructs the view and keeps the listener that will be
	 * invoked when the whole password has been input.
	 * 
	 * @param mContext
	 * @param listener
	 */
	public void initView(Context mContext, PasswordListener listener) {
		// A repeat call inflates a fresh rootView, so the caller must fetch getRootView again.
		// passwordDigits is left as it was.
		this.listener = listener;
		this.context = mContext;
		LayoutInflater flater = LayoutInflater.from(mContext);
		rootView = flater.inflate(R.layout.item_paypassword, null);
		bindViews();
		setListeners();
	}

	/**
	 * This method just constructs the view, without a password listener.
	 * 
	 * @param mContext
	 */
	public void initView(Context mContext) {
		// The listener is left untouched: null on a new object, or the earlier listener if called
		// again on an existing keypad.
		this.context = mContext;
		LayoutInflater flater = LayoutInflater.from(mContext);
		rootView = flater.inflate(R.layout.item_paypassword, null);
		bindViews();
		setListeners();
	}

	/**
	 * This needs rootView already inflated from item_paypassword, because every field is looked up
	 * inside that view.
	 */
	private void bindViews() {
		deleteButton = (RelativeLayout) rootView.findViewById(R.id.pay_keyboard_del);
		pointButton = (ImageView) rootView.findViewById(R.id.pay_keyboard_point);
		zeroButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_zero);
		oneButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_one);
		twoButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_two);
		threeButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_three);
		fourButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_four);
		fiveButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_five);
		sixButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_sex);
		sevenButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_seven);
		eightButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_eight);
		nineButton = (LinearLayout) rootView.findViewById(R.id.pay_keyboard_nine);
		passwordBox1 = (ImageView) rootView.findViewById(R.id.pay_box1);
		passwordBox2 = (ImageView) rootView.findViewById(R.id.pay_box2);
		passwordBox3 = (ImageView) rootView.findViewById(R.id.pay_box3);
		passwordBox4 = (ImageView) rootView.findViewById(R.id.pay_box4);
		passwordBox5 = (ImageView) rootView.findViewById(R.id.pay_box5);
		passwordBox6 = (ImageView) rootView.findViewById(R.id.pay_box6);
		cancelButton = (ImageView) rootView.findViewById(R.id.pay_cancel);
	}

	/**
	 * Every field must already be set by bindViews, since any view not found in the layout would
	 * be null here.
	 */
	private void setListeners() {
		pointButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		zeroButton.setOnClickListener(this);
		oneButton.setOnClickListener(this);
		twoButton.setOnClickListener(this);
		threeButton.setOnClickListener(this);
		fourButton.setOnClickListener(this);
		fiveButton.setOnClickListener(this);
		sixButton.setOnClickListener(this);
		sevenButton.setOnClickListener(this);
		eightButton.setOnClickListener(this);
		nineButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Returning false leaves the press unconsumed, so the normal click still fires on release.
		// With three digits entered, the long press clears all three, and the delete click that
		// follows finds the list empty and does nothing.
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				handleKey(KeyboardKey.longdel);
				return false;
			}
		});
	}

	/**
	 * This enum is used to define the keys on the keyboard.
	 */
	public enum KeyboardKey {
		/**
		 * Each key pairs an action with a string. Only keys whose action is add have their value
		 * appended to the password.
		 */
		one(KeyAction.add, "1"), two(KeyAction.add, "2"), three(KeyAction.add, "3"),
		four(KeyAction.add, "4"), five(KeyAction.add, "5"), sex(KeyAction.add, "6"),
		seven(KeyAction.add, "7"), eight(KeyAction.add, "8"), nine(KeyAction.add, "9"),
		zero(KeyAction.add, "0"), del(KeyAction.delete, "del"),longdel(KeyAction.longClick, "longclick"),
		cancel(KeyAction.cancel, "cancel"), sure(KeyAction.sure, "sure"),point(KeyAction.add, ".");

		public enum KeyAction {
			add, delete,longClick, cancel,sure
		}

		private KeyAction type;
		private String value;

		KeyboardKey(KeyAction type, String value) {
			this.type = type;
			this.value = value;
		}

		public KeyAction getType() {
			return this.type;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * The key's action picks the branch: add appends up to six values, delete drops the last one,
	 * and longClick empties the list. Each change ends with refreshDots so the boxes match the
	 * list size.
	 */
	private void handleKey(KeyboardKey type) {

		if (type.getType() == KeyboardKey.KeyAction.add) {
			// Once six values are stored, further add keys are ignored, so the callback fires once
			// per full entry. After "123456", pressing delete and then 7 gives "123457" and fires
			// again.
			if (passwordDigits.size() < 6) {
				passwordDigits.add(type.getValue());
				refreshDots();
				if (passwordDigits.size() == 6) {
					// The values are joined in entry order, so taps 4, 0, 0, 9, 1, 2 give
					// "400912". The list stays full after the callback, so the caller must call
					// clear before a new entry can start.
					String payValue = "";
					for (int i = 0; i < passwordDigits.size(); i++) {
						payValue += passwordDigits.get(i);
					}
					if (listener != null) {
						listener.onPasswordComplete(payValue);
					}
				}
			}
		} else if (type.getType() == KeyboardKey.KeyAction.delete) {
			// Delete on an empty entry does nothing, which keeps the remove index from going below
			// zero.
			if (passwordDigits.size() > 0) {
				passwordDigits.remove(passwordDigits.size() - 1);
				refreshDots();
			}
		} else if (type.getType() == KeyboardKey.KeyAction.longClick) {
			passwordDigits.clear();
			refreshDots();
		}
	}

	/**
	 * This method can clear the input.
	 */
	public void clear() {
		// This is the public reset after the listener has run, for example after a rejected
		// password, and has the same effect as a long press on delete.
		passwordDigits.clear();
		refreshDots();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields bound in bindViews, and each match is
		// mapped to its key.
		if (v == zeroButton) {
			handleKey(KeyboardKey.zero);
		} else if (v == oneButton) {
			handleKey(KeyboardKey.one);
		} else if (v == twoButton) {
			handleKey(KeyboardKey.two);
		} else if (v == threeButton) {
			handleKey(KeyboardKey.three);
		} else if (v == fourButton) {
			handleKey(KeyboardKey.four);
		} else if (v == fiveButton) {
			handleKey(KeyboardKey.five);
		} else if (v == sixButton) {
			handleKey(KeyboardKey.sex);
		} else if (v == sevenButton) {
			handleKey(KeyboardKey.seven);
		} else if (v ==eightButton) {
			handleKey(KeyboardKey.eight);
		} else if (v == nineButton) {
			handleKey(KeyboardKey.nine);
		} else if (v == cancelButton) {
			handleKey(KeyboardKey.cancel);
		} else if (v == deleteButton) {
			handleKey(KeyboardKey.del);
		}
	}

	/**
	 * All six boxes are hidden first, then the first n are shown, where n is the list size. With 3
	 * values, boxes 1 to 3 show and 4 to 6 hide, so a deletion also hides the box that was just
	 * emptied.
	 */
	private void refreshDots() {
		passwordBox1.setVisibility(View.INVISIBLE);
		passwordBox2.setVisibility(View.INVISIBLE);
		passwordBox3.setVisibility(View.INVISIBLE);
		passwordBox4.setVisibility(View.INVISIBLE);
		passwordBox5.setVisibility(View.INVISIBLE);
		passwordBox6.setVisibility(View.INVISIBLE);
		if (passwordDigits.size() ==0){

		}else if (passwordDigits.size() == 1){
			passwordBox1.setVisibility(View.VISIBLE);
		}else if (passwordDigits.size() == 2){
			passwordBox1.setVisibility(View.VISIBLE);
			passwordBox2.setVisibility(View.VISIBLE);
		}else if (passwordDigits.size() == 3){
			passwordBox1.setVisibility(View.VISIBLE);
			passwordBox2.setVisibility(View.VISIBLE);
			passwordBox3.setVisibility(View.VISIBLE);
		}else if (passwordDigits.size() == 4){
			passwordBox1.setVisibility(View.VISIBLE);
			passwordBox2.setVisibility(View.VISIBLE);
			passwordBox3.setVisibility(View.VISIBLE);
			passwordBox4.setVisibility(View.VISIBLE);
		}else if (passwordDigits.size() == 5){
			passwordBox1.setVisibility(View.VISIBLE);
			passwordBox2.setVisibility(View.VISIBLE);
			passwordBox3.setVisibility(View.VISIBLE);
			passwordBox4.setVisibility(View.VISIBLE);
			passwordBox5.setVisibility(View.VISIBLE);
		}else if (passwordDigits.size() == 6){
			passwordBox1.setVisibility(View.VISIBLE);
			passwordBox2.setVisibility(View.VISIBLE);
			passwordBox3.setVisibility(View.VISIBLE);
			passwordBox4.setVisibility(View.VISIBLE);
			passwordBox5.setVisibility(View.VISIBLE);
			passwordBox6.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * This returns the inflated keypad, which is not attached to any parent, so the caller must
	 * add it to a layout to show it.
	 */
	public View getRootView() {
		return rootView;
	}

	/**
	 * It receives the six joined key values, once each time the sixth value is entered.
	 */
	public interface PasswordListener {
		public void onPasswordComplete(String value);
	}
}
