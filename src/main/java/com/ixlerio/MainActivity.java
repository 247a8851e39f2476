package com.ixlerio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/************************************************************************
 * The help screen: says what each of the widget's buttons does.
 ************************************************************************/
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView help = new TextView(this);
		help.setText(R.string.help);
		setContentView(help);
	}
}
