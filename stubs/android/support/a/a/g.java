package android.support.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for a shrunken support library's DialogFragment, handing on to the platform's own
 * DialogFragment; the platform's callbacks call the hooks a(Context), a(LayoutInflater, ViewGroup,
 * Bundle), c(Bundle) and g().
 */
public class g extends DialogFragment {

    public void a() {
        dismiss();
    }

    public Dialog b() {
        return getDialog();
    }

    public String i() {
        return getTag();
    }

    public Activity j() {
        return getActivity();
    }

    public int c() {
        return getTheme();
    }

    public boolean n() {
        return getRetainInstance();
    }

    public void d(boolean retain) {
        setRetainInstance(retain);
    }

    public void b(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void a(Context context) {
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void g() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        g();
    }
}
