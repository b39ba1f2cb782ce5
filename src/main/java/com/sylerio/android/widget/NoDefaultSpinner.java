/*
 * A spinner that starts with nothing selected and shows its prompt text in the closed view until
 * the user picks an item. setAdapter wraps the given adapter in a dynamic proxy whose handler
 * answers getView for negative positions with the prompt. It then uses reflection to set
 * AdapterView's private next-selected and selected positions to -1. Every other adapter call is
 * forwarded unchanged to the wrapped adapter.
 */
package com.sylerio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

	public NoDefaultSpinner(Context context) {
		super(context);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(SpinnerAdapter orig) {
		// The proxy implements only SpinnerAdapter, so callers must not cast the adapter to a
		// richer type. A null adapter fails here with a NullPointerException from getClass.
		SpinnerAdapter proxy = (SpinnerAdapter) Proxy.newProxyInstance(orig.getClass().getClassLoader(), new Class[] { SpinnerAdapter.class }, new PromptAdapterHandler(orig));
		super.setAdapter(proxy);
		try {
			// These are hidden AdapterView methods. If they are absent or inaccessible, the
			// failure is rethrown unchecked, so setAdapter fails rather than silently keeping a
			// default selection.
			Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
			m.setAccessible(true);
			m.invoke(this, -1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			// Both the pending and the current position are reset. Clearing only one would let the
			// other restore position 0 on the next layout.
			Method m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
			m.setAccessible(true);
			m.invoke(this, -1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public class PromptAdapterHandler implements InvocationHandler {

		public SpinnerAdapter adapter;
		public Method getViewMethod;

		public PromptAdapterHandler(SpinnerAdapter orig) {
			super();
			this.adapter = orig;
			try {
				// The Method is looked up once here and compared by equality in invoke on every
				// proxied call.
				this.getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public View inflatePrompt(int position, View convertView, ViewGroup parent) {
			View view;
			// simple_spinner_item has a TextView as its root, which makes the cast valid.
			// convertView is ignored, so a new view is inflated each time.
			if (position < 0) {
				LayoutInflater inflater = (LayoutInflater) NoDefaultSpinner.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
				((TextView) view).setText(NoDefaultSpinner.this.getPrompt());
			} else {
				view = this.adapter.getView(position, convertView, parent);
			}
			return view;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// Because of the short circuit, args[0] is unboxed only for getView calls, never
				// for calls whose arguments are absent or of other types.
				if (method.equals(this.getViewMethod) && (Integer) args[0] < 0) {
					return inflatePrompt((Integer) args[0], (View) args[1], (ViewGroup) args[2]);
				} else {
					return method.invoke(this.adapter, args);
				}
			} catch (InvocationTargetException e) {
				// The wrapped adapter's own exception is unwrapped so callers never see the
				// reflection wrapper.
				throw e.getTargetException();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

}
