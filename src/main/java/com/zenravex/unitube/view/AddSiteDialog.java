/*
 * Dialog for adding a favorite site: the user enters a title and an address, and OK appends a
 * WebIconInfo to one of two shared lists in Utils, saves them and notifies the index fragment.
 * Views are bound in onCreate, which runs when the dialog is first shown. Callers must therefore
 * open it with showDialog and call setTitleAndSite only after that.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;

public class AddSiteDialog extends Dialog
{
    /**
     * Chooses the target list: WebIconInfo.TYPE_OTHER goes to Utils.iconListList, and any other
     * value goes to Utils.hotListList.
     */
    private int type;
    private  EditText titleInput;
    private  EditText siteInput;
    private  TextView okView;
    private  TextView cancelView;

    public AddSiteDialog(@NonNull Context context, int type)
    {
        super(context);
        this.type=type;
    }
    protected void onCreate(Bundle saveInstatnceState)
    {
        super.onCreate(saveInstatnceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.favorite_site_dialog);
        titleInput= findViewById(R.id.add_site_title);
        siteInput=findViewById(R.id.add_site_site);
        okView=findViewById(R.id.ok_button);
        cancelView=findViewById(R.id.cancel_button);
    }

    /**
     * The inputs are null until onCreate has run, so this works only once the dialog has been
     * shown.
     */
    public void setTitleAndSite(String title,String site)
    {
        titleInput.setText(title);
        siteInput.setText(site);
    }

    public void showDialog()
    {

        // show comes first because it triggers onCreate, which assigns okView and cancelView.
        // Attaching listeners earlier would dereference null.
        this.show();
        okView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Both fields are checked before deciding, so an empty title and an empty site
                // each show their own error at once.
                Boolean canadd=true;
                if(titleInput.getText().toString().equals(""))
                {
                    canadd=false;
                    titleInput.setError(getContext().getString(R.string.noempty));
                }
                if(siteInput.getText().toString().equals(""))
                {
                    canadd=false;
                    siteInput.setError(getContext().getString(R.string.noempty));
                }
                if(canadd)
                {
                    WebIconInfo iconInfo = new WebIconInfo(siteInput.getText().toString(),
                            titleInput.getText().toString(), "", Utils.getRandColor());
                    iconInfo.setType(type);
                    if (type == WebIconInfo.TYPE_OTHER) {
                        Utils.iconListList.add(iconInfo);
                    } else {
                        Utils.hotListList.add(iconInfo);
                    }
                    Utils.saveIconToLocal();
                    // Listeners of INDEX_FRAGMENT receive {"addWeb", address}. The keyboard is
                    // hidden before dismiss, while the input view is still attached.
                    Object[] objects = new Object[]{"addWeb", siteInput.getText().toString()};
                    Utils.hideKeyboard(siteInput);
                    ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, objects);
                    dismiss();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            dismiss();
            }
        });
    }

}
