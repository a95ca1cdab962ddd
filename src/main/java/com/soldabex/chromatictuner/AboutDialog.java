/*
 * Full-height dialog that shows two HTML text blocks read from raw resources, the first chosen by
 * the proVersion flag, with links detected and both blocks recoloured.
 */
package com.soldabex.chromatictuner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {

    /**
     * Joins the resource's lines with no separator, so line breaks vanish and the HTML markup has
     * to carry the layout. Any failure, including a context already cleared, yields null.
     */
    public String readRawText(int id) {
        try {
            InputStream inputStream = context.getResources().openRawResource(id);
            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(in);
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = buf.readLine()) != null) {
                text.append(line);
            }
            buf.close();
            return text.toString();
        } catch (Throwable tr) {
            return null;
        }
    }

    private Context context = null;

    public AboutDialog(Context context, boolean proVersion)
    {
        super(context, R.style.FullHeightDialog);
        this.context = context;
        this.proVersion = proVersion;
    }

    private boolean proVersion = false;

    /**
     * Needs the context from the constructor; its last step clears that context, so readRawText
     * can no longer load resources afterwards. An exception stops the remaining setup silently,
     * leaving the dialog partly filled.
     */
    public void onCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.about);

            TextView text = findViewById(R.id.info_text1);
            text.setText(Html.fromHtml(proVersion? readRawText(R.raw.about1pro) : readRawText(R.raw.about1)));
            text.setLinkTextColor(0xfff5b23d);
            text.setTextColor(0xffdddddd);

            // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in
            // the shown text clickable.
            Linkify.addLinks(text, Linkify.ALL);

            text = findViewById(R.id.info_text2);
            text.setText(Html.fromHtml(readRawText(R.raw.about2)));
            text.setLinkTextColor(0xfff5b23d);
            text.setTextColor(0xffbbbbbb);

            Linkify.addLinks(text, Linkify.ALL);

            context = null;
        } catch (final Throwable tr) {
        }
    }
}
