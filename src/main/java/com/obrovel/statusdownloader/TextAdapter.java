/*
 * Lists text statuses, one message per row, and lets the user copy or share each message. Rows are
 * added one at a time with addText or replaced all at once with changeList. The copy button and a
 * tap on the row both put the message on the clipboard, and the share button sends it as
 * text/plain through a chooser.
 */
package com.obrovel.statusdownloader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.obrovel.statusdownloader.statuses.Status;

import java.util.ArrayList;
import java.util.List;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.TextHolder> {

    /**
     * Holds the Status items in row order. changeList stores the caller's list itself, not a copy,
     * so a later addText appends to that same list.
     */
    List<Status> list = new ArrayList<>();
    Context context;

    public TextAdapter(Context context) {
        this.context = context;
    }

    public void addText(Status status) {
        list.add(status);
        // The new message is always last, so its row is size minus one.
        notifyItemInserted(list.size()-1);
    }

    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_text, parent, false);
        return new TextHolder(v);
    }

    @Override
    public void onBindViewHolder(TextHolder holder, int position) {
        // Each row shows the message text of the Status at the same position.
        holder.txt.setText( list.get(position).getMessage() );
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void changeList(List<Status> list) {
        this.list = list;
        // The whole list may differ, so every visible row is rebound rather than single items
        // being announced.
        notifyDataSetChanged();
    }

    public class TextHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txt;
        ImageView share, copy;

        public TextHolder(View itemView) {
            super(itemView);

            txt = itemView.findViewById(R.id.txt);
            share = itemView.findViewById(R.id.share);
            copy = itemView.findViewById(R.id.copy);

            share.setOnClickListener(this);
            copy.setOnClickListener(this);
            // The row and both buttons share this one listener. A tap elsewhere on the row reaches
            // the default case.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.copy:
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The first argument is only the clip's label; the message at the row's
                    // current position is the copied content.
                    ClipData clip = ClipData.newPlainText("Status Downloader Copied", list.get(getAdapterPosition()).getMessage());
                    // getSystemService can return null. The copy is then skipped, but the toast
                    // still shows.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }

                    Toast.makeText(context, "Text copied", Toast.LENGTH_SHORT).show();

                    break;

                case R.id.share:

                    // The toast is shown before the chooser opens.
                    Toast.makeText(context, "Sharing...", Toast.LENGTH_SHORT).show();

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // The text comes from the row's current adapter position at click time.
                    share.putExtra(Intent.EXTRA_TEXT, list.get(getAdapterPosition()).getMessage());
                    context.startActivity(Intent.createChooser(share, "Share using"));
                    break;

                default:

                    // Does the same as the copy button, with a longer toast.
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipCp = ClipData.newPlainText("Status Downloader Copied", list.get(getAdapterPosition()).getMessage());
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(clipCp);
                    }

                    Toast.makeText(context, "Text copied to clipboard", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
