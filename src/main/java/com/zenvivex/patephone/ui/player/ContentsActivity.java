/*
 * Hosts ContentsFragment, passing it the intent's "contents" and "book" extras as arguments. It
 * also shows the book's title, in the Circe typeface, in a toolbar whose Up button closes the
 * screen.
 */
package com.zenvivex.patephone.ui.player;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;

public class ContentsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);

        final Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            // Any failure while installing the toolbar is ignored; getSupportActionBar may then be
            // null, which is checked before Up is enabled.
            try {
                setSupportActionBar(toolbar);
                ViewCompat.setElevation(toolbar, 0f);
            } catch (Throwable t) {
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ChaptersListResponse contents = (ChaptersListResponse)getIntent().getSerializableExtra("contents");
        Book book = (Book)getIntent().getSerializableExtra("book");

        Bundle arguments = new Bundle();
        arguments.putSerializable("contents", contents);
        arguments.putSerializable("book", book);

        ContentsFragment fragment = new ContentsFragment();
        fragment.setArguments(arguments);
        // savedInstanceState is not checked, so each onCreate commits a new fragment in place of
        // any restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, fragment)
                .commit();

        // The "book" extra is required here for its title.
        SpannableString ss = new SpannableString(book.getTitle());
        ss.setSpan(new TypefaceSpan(this, "Circe-Regular.otf"), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(ss);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up just finishes, returning to whichever screen started this one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
