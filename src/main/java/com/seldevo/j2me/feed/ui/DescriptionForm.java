/*
 * A titled form that holds a single small-font text item, whose text callers replace through
 * setDescription instead of rebuilding the form.
 */
package com.seldevo.j2me.feed.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class DescriptionForm extends Form implements CommandListener {
	StringItem descriptionItem;

	public DescriptionForm() {
		super("Description");
		descriptionItem = new StringItem("", "");
		descriptionItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		append(descriptionItem);
	}

	public void commandAction(Command cmd, Displayable disp) {
		System.out.println("in descriptions form command action");
	}

	/**
	 * Replaces the text of the one existing item in place, so the form never grows beyond that
	 * item.
	 */
	public void setDescription(String description) {
		descriptionItem.setText(description);
	}
}
