/*
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt here): a tap opens
 * the active session for reading, which the Session stand-in allows only for a user handed to it.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

	private Fragment fragment;
	private List<String> permissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				// Always opens, where the SDK's button logs out when the session is already open.
				session.openForRead(new Session.OpenRequest(fragment).setPermissions(permissions));
			}
		});
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		this.permissions = permissions;
	}
}
