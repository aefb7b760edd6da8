/*
 * Binds one author row to the full name and, when there is one, a biography, and forwards click
 * and long-click to the listener given at construction.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Author;
import com.zenvivex.patephone.shared.OnAuthorClickListener;

public class AuthorViewHolder extends RecyclerView.ViewHolder {

    private Author mAuthor;

    private final TextView mAuthorNameLabel;
    private final TextView mAuthorDescLabel;

    public AuthorViewHolder(View itemView, final OnAuthorClickListener listener) {
        super(itemView);

        mAuthorNameLabel = itemView.findViewById(R.id.author_name_label);
        mAuthorDescLabel = itemView.findViewById(R.id.author_description_label);

        // Both lambdas read mAuthor at click time, so they report whichever author was bound last,
        // or null after setAuthor(null).
        itemView.setOnClickListener(view -> {
            listener.onAuthorClick(mAuthor);
        });

        itemView.setOnLongClickListener(view -> {
            listener.onAuthorLongClick(mAuthor);
            return true;
        });
    }

    public void setAuthor(Author author) {
        mAuthor = author;
        // With null, the labels and the tag keep whatever the previous author put there.
        if (mAuthor == null) {
            return;
        }

        itemView.setTag(mAuthor);
        String firstName = mAuthor.getFirstName();
        String lastName = mAuthor.getLastName();

        // Non-empty parts are joined with a line break: "Anna" and "Lee" give "Anna\nLee", a null
        // or empty first name gives just "Lee", and two empty parts give "".
        StringBuilder sb = new StringBuilder();
        if (firstName != null && firstName.length() > 0) {
            sb.append(firstName);
        }

        if (lastName != null && lastName.length() > 0) {
            if (sb.length() > 0) {
                sb.append("\n");
                sb.append(lastName);
            } else {
                sb.append(lastName);
            }
        }

        mAuthorNameLabel.setText(sb.toString());

        // A null or empty biography hides the label, but its text is still set below.
        if (TextUtils.isEmpty(mAuthor.getBiography())) {
            mAuthorDescLabel.setVisibility(View.GONE);
        } else {
            mAuthorDescLabel.setVisibility(View.VISIBLE);
        }

        mAuthorDescLabel.setText(mAuthor.getBiography());
    }
}
