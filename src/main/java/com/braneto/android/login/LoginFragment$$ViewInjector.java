/*
 * Binds LoginFragment's views: the base form injector binds the shared form fields first, then the
 * forgot-password view gets a click listener calling forgotPassword. Reset only delegates to the
 * base, since this class binds no fields of its own.
 */
package com.braneto.android.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.braneto.android.R;

public class LoginFragment$$ViewInjector
{
    public static void inject( ButterKnife.Finder finder, final com.braneto.android.login.LoginFragment target, Object source )
    {

        com.braneto.android.login.AbsFormFragment$$ViewInjector.inject( finder, target, source );

        View view;
        view = finder.findRequiredView( source, R.id.forgot_password, "method 'forgotPassword'" );
        // The debouncing listener drops clicks that arrive in quick succession.
        view.setOnClickListener( new DebouncingOnClickListener()
        {


            @Override
            public void doClick( android.view.View p0 )
            {

                target.forgotPassword();

            }
        } );
    }

    public static void reset( com.braneto.android.login.LoginFragment target )
    {

        com.braneto.android.login.AbsFormFragment$$ViewInjector.reset( target );

    }
}
