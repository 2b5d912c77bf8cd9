/*
 * Binds each CardModel to one card_item layout, hiding empty text fields and adding a button for
 * each visible action. The card list is the caller's own ArrayList; add, removeAll and
 * removeNextCard change it and send the matching notify call, so the RecyclerView stays in step. A
 * tap on a next card fetches more cards and hands them to the current CardsListFragment of
 * MainActivity. A tap on any other card runs its first action marked to run on card click.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.listeners.MenuItemActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

/**
 * The card list of a page: one plain card view per card, taps run the card's action or load the next page.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {
    /**
     * A type's position here plus one is the code getCardType returns, so the order must not
     * change.
     */
    private static final String[] CARD_TYPES = {"headercard", "nextcard", "textcard", "formcard", "carouselcard"};

    private final Context context;
    private final Activity activity;
    /**
     * Held by reference, so changes made here show in the caller's list.
     */
    private final ArrayList<CardModel> cards;
    private final boolean showActions;
    /**
     * Set by the caller when a blank card was appended after the last card; removeAll and
     * removeNextCard clear it.
     */
    private boolean lastCardIsDummyCard;

    public CardAdapter(Context context, Activity activity, ArrayList<CardModel> cards, boolean showActions) {
        this.context = context;
        this.activity = activity;
        this.cards = cards;
        this.showActions = showActions;
    }

    /**
     * Inserts the card at the position, or at the end when the position is -1.
     */
    public void add(CardModel card, int position) {
        // Any out-of-range position appends: with 4 cards, both -1 and 9 insert at index 4.
        if (position < 0 || position > cards.size())
            position = cards.size();
        cards.add(position, card);
        notifyItemInserted(position);
    }

    public void removeAll() {
        // The count is taken before clear, because notifyItemRangeRemoved needs the old size.
        int count = cards.size();
        cards.clear();
        lastCardIsDummyCard = false;
        notifyItemRangeRemoved(0, count);
    }

    /**
     * Removes the trailing blank card (when one was added) and then a trailing next card.
     */
    public void removeNextCard() {
        // The blank card comes off first, so a next card under it is at the end for the check
        // below: [a, next, blank] ends as [a].
        if (lastCardIsDummyCard && !cards.isEmpty())
            removeAt(cards.size() - 1);
        lastCardIsDummyCard = false;
        if (!cards.isEmpty() && "nextcard".equals(cards.get(cards.size() - 1).getCardType()))
            removeAt(cards.size() - 1);
    }

    private void removeAt(int position) {
        cards.remove(position);
        notifyItemRemoved(position);
    }

    public void setLastCardIsDummyCard(boolean lastCardIsDummyCard) {
        this.lastCardIsDummyCard = lastCardIsDummyCard;
    }

    public CardModel getItem(int position) {
        return cards.get(position);
    }

    /**
     * headercard 1, nextcard 2, textcard 3, formcard 4, carouselcard 5; unknown types and null 0.
     */
    public int getCardType(CardModel card) {
        // Matching ignores case, so "TextCard" gives 3.
        if (card == null || card.getCardType() == null)
            return 0;
        for (int i = 0; i < CARD_TYPES.length; i++) {
            if (CARD_TYPES[i].equalsIgnoreCase(card.getCardType()))
                return i + 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used; every card gets the same card_item layout.
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        final CardModel card = cards.get(position);
        // The background is white unless the card has a color that Color.parseColor accepts; an
        // unparsable color is logged and white is kept.
        int background = Color.WHITE;
        try {
            if (!TextUtils.isEmpty(card.getCardColor()))
                background = Color.parseColor(card.getCardColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((CardView) holder.itemView).setCardBackgroundColor(background);
        // Text is white on a dark background and black on a light one.
        int textColor = Utils.isColorDark(background) ? Color.WHITE : Color.BLACK;

        // Null labels and empty titles are skipped. Titles A and B show as "A, B", and no titles
        // hide the view.
        ArrayList<String> labels = new ArrayList<>();
        if (card.getLabels() != null)
            for (LabelsModel label : card.getLabels())
                if (label != null && !TextUtils.isEmpty(label.getTitle()))
                    labels.add(label.getTitle());

        setText(holder.title, card.getTitle(), textColor);
        setText(holder.subTitle, card.getSubTitle(), textColor);
        setText(holder.content, TextUtils.isEmpty(card.getContent()) ? null : Utils.getValueFromHtml(card.getContent()), textColor);
        setText(holder.labels, TextUtils.join(", ", labels), textColor);

        // Holders are reused, so the buttons of the card bound before must be removed.
        holder.actions.removeAllViews();
        // Buttons need both the adapter's showActions and the card's own flag; null and invisible
        // actions are skipped.
        if (showActions && card.isShowActions() && card.getInputWidgetDataSources() != null) {
            for (final InputWidgetDataSource action : card.getInputWidgetDataSources()) {
                if (action == null || !action.isVisibility())
                    continue;
                Button button = new Button(holder.itemView.getContext());
                button.setText(action.getTitle());
                button.setTextSize(12);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MenuItemActionsListener(context, activity, action).run();
                    }
                });
                holder.actions.addView(button);
            }
        }
        // The row is hidden when no button was added.
        holder.actions.setVisibility(holder.actions.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClick(card);
            }
        });
    }

    private void setText(TextView view, CharSequence text, int color) {
        // Empty or null text hides the view instead of leaving a blank line.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
        view.setTextColor(color);
    }

    /**
     * A next card appends the next page to the shown list; any other card runs its on-click action.
     */
    private void onCardClick(CardModel card) {
        // The type is compared exactly here, and the method defaults to GET. The answer is added
        // to the shown list of the top fragment; nothing happens when the activity is not
        // MainActivity.
        if ("nextcard".equals(card.getCardType())) {
            String method = card.getMethod() == null ? "GET" : card.getMethod();
            TwigmeAPI.fetch(context, card.getUrl(), method, card.getJsonData(), false, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult result) {
                    if (activity instanceof MainActivity) {
                        CardsListFragment fragment = ((MainActivity) activity).getCurrentFragment();
                        if (fragment != null)
                            fragment.initializeCards(result.getResponseText(), true, true, false);
                    }
                }

                @Override
                public void failure(TwigmeAPI.CallResult result) {
                    Utils.showToast(context, result.getFailureMessage());
                }
            });
            return;
        }
        // Only the first action whose callOnCardClick is "1" runs; a card without such an action
        // ignores taps.
        if (card.getInputWidgetDataSources() == null)
            return;
        for (InputWidgetDataSource action : card.getInputWidgetDataSources()) {
            if (action != null && "1".equals(action.getCallOnCardClick())) {
                new MenuItemActionsListener(context, activity, action).run();
                return;
            }
        }
    }

    /**
     * Views of the plain card.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subTitle;
        final TextView content;
        final TextView labels;
        final LinearLayout actions;

        CardViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.cardTitle);
            subTitle = (TextView) itemView.findViewById(R.id.cardSubTitle);
            content = (TextView) itemView.findViewById(R.id.cardContent);
            labels = (TextView) itemView.findViewById(R.id.cardLabels);
            actions = (LinearLayout) itemView.findViewById(R.id.cardActions);
        }
    }
}
