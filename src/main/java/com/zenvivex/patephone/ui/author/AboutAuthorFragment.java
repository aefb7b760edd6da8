/*
 * Shows an author's description, rendered from HTML, in a single text view whose links can be
 * tapped. newInstance puts the author under the "data" argument. onCreateView inflates the layout,
 * onViewCreated binds the label, and onActivityCreated reads the author back and fills the label.
 * The label must be bound before updateViews runs, which the fragment lifecycle ensures because
 * onViewCreated comes before onActivityCreated.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Author;

import junit.framework.Assert;

public class AboutAuthorFragment extends Fragment {

    private TextView mAuthorDescLabel;

    public static AboutAuthorFragment newInstance(Author author) {
        Bundle args = new Bundle();
        args.putSerializable("data", author);
        AboutAuthorFragment fragment = new AboutAuthorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_author, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAuthorDescLabel = view.findViewById(R.id.author_description_label);
        // LinkMovementMethod makes the links in the parsed HTML respond to taps.
        mAuthorDescLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Missing arguments or a missing author fail here with an AssertionFailedError instead of
        // a null dereference later.
        Assert.assertNotNull("Arguments can't be null. Please run newInstance(Author author)", arguments);
        Author author = (Author) arguments.getSerializable("data");
        Assert.assertNotNull("Author cannot be null", author);

        updateViews(author);
    }

    private void updateViews(Author author) {
        // A null description clears the label. Otherwise the HTML is parsed with the mode-taking
        // call on Android N and later, and with the older call before that.
        if (author.getDescription() == null) {
            mAuthorDescLabel.setText(null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mAuthorDescLabel.setText(Html.fromHtml(author.getDescription(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                mAuthorDescLabel.setText(Html.fromHtml(author.getDescription()));
            }
        }
    }
}
