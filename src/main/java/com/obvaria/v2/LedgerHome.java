/*
 * Builds the ledger home screen's account summary and filter controls from a Ledger and the
 * "ledger_ui" shared preferences. attach inserts an account picker, the headline balance, action
 * buttons and a details block into views that already carry known tags. filters adds account and
 * person pickers. Both pickers save the chosen id under "selectedAccount" or "personFilter" and
 * then run the refresh callback, which the static matches reads back to decide whether a
 * transaction passes both filters.
 */
package com.obvaria.v2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class LedgerHome {
    /**
     * Expects root to already hold views tagged "spending_statement", "statement_label",
     * "balance_hero" and "statement_facts". Card balances feed the net total: non-card accounts
     * sum into accountOnly, while card balances sum into cards and are also split by sign. For
     * example, cards at -300 and +50 give cards -250, debt 300 and credit 50.
     */
    static void attach(Activity activity, LinearLayout root, Ledger ledger,
            long from, long to, String label, Runnable refresh) {
        ConfigStore config = new ConfigStore(activity);
        LinearLayout slot = new LinearLayout(activity);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setPadding(Design.dp(activity, 20), 0, Design.dp(activity, 20), Design.dp(activity, 8));
        // Index 1 puts the picker slot directly after root's first child, ahead of the statement.
        root.addView(slot, 1);
        try {
            String selectedAccount = activity.getSharedPreferences("ledger_ui", Activity.MODE_PRIVATE)
                    .getString("selectedAccount", "");
            // Clear a selection that no longer points at a live account.
            if (ledger.account(selectedAccount) == null || ledger.account(selectedAccount).deleted) {
                // Falling back to the empty id selects the overall view, which is picker index 0
                // below.
                selectedAccount = "";
                activity.getSharedPreferences("ledger_ui", Activity.MODE_PRIVATE).edit().putString("selectedAccount", "").apply();
            }
            List<AccountEntity> accounts = new ArrayList<>();
            for (AccountEntity account : ledger.accounts) if (!account.deleted) accounts.add(account);
            long accountOnly=0, cards=0, credit=0, debt=0;
            for (AccountEntity account : accounts) {
                long value = ledger.balance(account);
                if (account.isCard()) { cards=Money.add(cards,value); if (value < 0) debt=Money.add(debt,-value); else credit=Money.add(credit,value); }
                else accountOnly=Money.add(accountOnly,value);
            }
            long incomePeriod=0, spendPeriod=0;
            for (TransactionEntity transaction : ledger.transactions) {
                // The period bounds are inclusive at both ends; a transaction stamped exactly at
                // from or to is counted.
                if (Ledger.at(transaction)<from || Ledger.at(transaction)>to || !ledger.matches(transaction, selectedAccount)) continue;
                incomePeriod = Money.add(incomePeriod, Ledger.income(transaction));
                spendPeriod = Money.add(spendPeriod, Ledger.expense(transaction));
            }
            // The net balance adds the signed card total, so card debt lowers it.
            long balance = Money.add(accountOnly, cards);
            // Both early returns leave the slot attached to root but empty.
            if (activity.isFinishing()) return;
            LinearLayout statement = root.findViewWithTag("spending_statement");
            if (statement == null) return;
            if (!accounts.isEmpty()) {
                List<String> accountLabels=new ArrayList<>();
                accountLabels.add("Overall · All accounts");
                // Label 0 is the overall entry, so account i is shown at i+1. If the saved id
                // belongs to the third live account, index becomes 3; an id not in the list keeps
                // index 0.
                int index=0; for(int i=0;i<accounts.size();i++){accountLabels.add(ledger.accountName(accounts.get(i).accountId)); if(accounts.get(i).accountId.equals(selectedAccount)) index=i+1;}
                LedgerChoice accountChoice=new LedgerChoice(activity,"Account view",accountLabels,index);
                slot.addView(accountChoice,new LinearLayout.LayoutParams(-1,-2));
                // Position 0 clears the selection and any other position stores the id of
                // accounts.get(i-1), matching the offset used to build the labels.
                accountChoice.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> p,android.view.View v,int i,long id){activity.getSharedPreferences("ledger_ui",Activity.MODE_PRIVATE).edit().putString("selectedAccount",i==0?"":accounts.get(i-1).accountId).apply();refresh.run();}public void onNothingSelected(android.widget.AdapterView<?> p){}});
                // With an account chosen, the headline shows only that account's balance instead
                // of the net sum.
                AccountEntity selected=ledger.account(selectedAccount); if(selected!=null) balance=ledger.balance(selected);
                // A card with balance -12.50 is captioned "Amount owed" and shown as 12.50,
                // because the hero uses the absolute value for cards. The hero is retagged, so
                // later lookups by "balance_hero" no longer match it.
                TextView cap=root.findViewWithTag("statement_label"); cap.setText(selected==null?"Current net balance":(selected.isCard()?(balance<0?"Amount owed":"Card credit"):"Current balance")); if(ledger.unassigned()>0) cap.setText(cap.getText()+" · Incomplete"); TextView hero=root.findViewWithTag("balance_hero"); hero.setTag("current_balance_hero"); hero.setText(config.currencySymbol()+Money.decimal(selected!=null&&selected.isCard()?Math.abs(balance):balance));
                LinearLayout facts=root.findViewWithTag("statement_facts");
                // Clearing first keeps facts from earlier passes from piling up beside the new
                // ones.
                facts.removeAllViews();
                int ink=Color.parseColor("#F3FCF5"), soft=Color.parseColor("#BCE1C9");
                // The overall view shows non-card money, while an account view shows its opening
                // date in a fixed US-locale format.
                fact(activity,facts,selected==null?"Available money":"Balance starts",selected==null?config.currencySymbol()+Money.decimal(accountOnly):new SimpleDateFormat("dd MMM yyyy",Locale.US).format(new Date(selected.openingAt)),ink,soft);
                fact(activity,facts,selected==null?"Card dues":(selected.isCard()?"Type":"Account"),selected==null?config.currencySymbol()+Money.decimal(debt):LedgerUi.label(selected.type),ink,soft);
                // Positive card credit appears as its own line, and only in the overall view.
                if(credit>0&&selected==null){TextView creditView=Components.text(activity,"Card credit "+config.currencySymbol()+Money.decimal(credit),12,soft,Typeface.NORMAL);creditView.setPadding(0,Design.dp(activity,12),0,0);statement.addView(creditView);}
                // This runs after the caption and hero are final, so the spoken description
                // matches what is on screen.
                statement.setContentDescription(cap.getText()+" "+hero.getText()+". Tap for balance information.");statement.setFocusable(true);statement.setOnClickListener(v->LedgerUi.dialog(activity).setTitle("About your balance").setMessage("Current balances carry across months. Period filters change income and spending summaries. Net balance subtracts card dues and excludes money owed between people.").setPositiveButton("Got it",null).show());
            }
            else { slot.setVisibility(android.view.View.GONE); }
            LinearLayout manage=new LinearLayout(activity); manage.setPadding(Design.dp(activity,20),0,Design.dp(activity,20),Design.dp(activity,12));
            Button accountAction=Components.secondaryButton(activity,accounts.isEmpty()?"Set up accounts":"Accounts"); accountAction.setOnClickListener(v->activity.startActivity(LedgerActivity.intent(activity,"accounts"))); LinearLayout.LayoutParams as=new LinearLayout.LayoutParams(0,-2,1); as.setMarginEnd(Design.dp(activity,8)); manage.addView(accountAction,as);
            Button peopleAction=Components.secondaryButton(activity,"Lena / Dena"); peopleAction.setOnClickListener(v->activity.startActivity(LedgerActivity.intent(activity,"people"))); manage.addView(peopleAction,new LinearLayout.LayoutParams(0,-2,1));
            // The action row goes right after the statement. Adding it before the details block
            // matters, because the details position may be measured from it.
            root.addView(manage,root.indexOfChild(statement)+1);

            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(Design.dp(activity, 20), Design.dp(activity, 12), Design.dp(activity, 20), Design.dp(activity, 6));

            if (!accounts.isEmpty()) {
                LinearLayout metrics = new LinearLayout(activity);
                // Each metric gets weight 1 at zero width, so the two columns split the row
                // evenly.
                metrics.addView(LedgerUi.fact(activity, "Income", config.currencySymbol() + Money.decimal(incomePeriod), Design.text(activity)), new LinearLayout.LayoutParams(0,-2,1));
                metrics.addView(LedgerUi.fact(activity, "Expenses", config.currencySymbol() + Money.decimal(spendPeriod), Design.text(activity)), new LinearLayout.LayoutParams(0,-2,1));
                details.addView(metrics);
                // Net change is plain income minus expenses for the period. For example, 500 in
                // and 650 out shows -150.
                TextView net = Components.text(activity, "Net change  " + config.currencySymbol() + Money.decimal(incomePeriod-spendPeriod), 13, Design.textSoft(activity), Typeface.NORMAL);
                net.setPadding(0, Design.dp(activity, 12), 0, Design.dp(activity, 14));
                details.addView(net); details.addView(Components.hairline(activity));
            }

            // The argument picks direction: true gives the total others owe, false the total owed
            // to others. The link shows only if either is positive.
            long receivable = ledger.owedTotal(true); long payable = ledger.owedTotal(false);
            if (receivable > 0 || payable > 0) {
                Button people = Components.textButton(activity, "To receive " + config.currencySymbol()+Money.decimal(receivable) + "  ·  To pay " + config.currencySymbol()+Money.decimal(payable));
                people.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); people.setTextColor(Design.primary(activity));
                people.setPadding(0, Design.dp(activity,10), 0, Design.dp(activity,8));
                people.setOnClickListener(v -> activity.startActivity(LedgerActivity.intent(activity, "people")));
                details.addView(people);
            }

            if (ledger.unassigned() > 0) {
                Button missing=Components.textButton(activity,ledger.unassigned()+" expenses need an account · Connect");
                missing.setTextSize(13);
                missing.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
                missing.setTextColor(Design.primary(activity));
                missing.setPadding(0,Design.dp(activity,8),0,Design.dp(activity,8));
                missing.setOnClickListener(v->activity.startActivity(LedgerActivity.intent(activity,"accounts")));
                details.addView(missing);
            }

            // A transaction is counted when its stored decimal amount differs from
            // Ledger.amount(t)/100 by more than 0.000001. For example, a stored 10.005 against a
            // value of 1001 leaves a gap of 0.005 and is counted.
            long preserved=ledger.transactions.stream().filter(t->Math.abs(t.amount-Ledger.amount(t)/100d)>0.000001).count();
            if(preserved>0){
                Button rounding=Components.textButton(activity,preserved+" older amounts rounded · Details");
                rounding.setTextSize(13);rounding.setTextColor(Design.textSoft(activity));
                rounding.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
                rounding.setOnClickListener(v->LedgerUi.dialog(activity).setTitle("Older amounts").setMessage("Balances use two decimal places. Older amounts with extra decimals were rounded half up; the original imported values remain preserved.").setPositiveButton("Got it",null).show());
                details.addView(rounding);
            }
            // The details go just below the period selector when one is tagged, otherwise just
            // below the action row.
            android.view.View sibling=root.findViewWithTag("home_period_selector"); root.addView(details, (sibling==null?root.indexOfChild(manage):root.indexOfChild(sibling))+1);
        } catch (Exception error) {
            // Any failure during the build replaces the picker with a retry button that runs the
            // same refresh. Views already added to root before the failure stay in place.
            Button retry=Components.textButton(activity,"Reload account balances");
            retry.setOnClickListener(v->refresh.run());
            slot.addView(retry);
        }
    }

    /**
     * Builds one label-over-value column with equal weight, so each fact gets the same share of
     * the row width.
     */
    private static void fact(Activity activity,LinearLayout parent,String label,String value,int ink,int soft){LinearLayout item=new LinearLayout(activity);item.setOrientation(LinearLayout.VERTICAL);item.addView(Components.text(activity,label,12,soft,Typeface.NORMAL));TextView amount=Components.text(activity,value,18,ink,Typeface.BOLD);amount.setPadding(0,Design.dp(activity,6),Design.dp(activity,8),0);item.addView(amount);parent.addView(item,new LinearLayout.LayoutParams(0,-2,1));}

    /**
     * The two filters are ANDed, and an empty saved id means that filter accepts everything. The
     * account filter matches either side of a transfer, and the person filter matches the direct
     * person or anyone in the transaction's shares.
     */
    static boolean matches(Context context, TransactionEntity transaction) {
        String account = context.getSharedPreferences("ledger_ui", Activity.MODE_PRIVATE).getString("selectedAccount", "");
        String person = context.getSharedPreferences("ledger_ui", Activity.MODE_PRIVATE).getString("personFilter", "");
        return (account.isEmpty() || account.equals(transaction.accountId)
                || account.equals(transaction.destinationId))
                && (person.isEmpty() || person.equals(transaction.personId) || Ledger.shares(transaction).containsKey(person));
    }

    /**
     * Appends the filter box at the end of root, unlike attach, which inserts at fixed positions.
     */
    static void filters(Activity activity, LinearLayout root, Ledger ledger, Runnable refresh) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Design.dp(activity, 20), 0, Design.dp(activity, 20), Design.dp(activity, 12));
        root.addView(box);
        // The lists are kept in parallel: ids.get(position) is the account for
        // labels.get(position), with "" for all accounts.
        List<String> labels = new ArrayList<>(); List<String> ids = new ArrayList<>();
        labels.add("All accounts"); ids.add("");
        for (AccountEntity account : ledger.accounts) if (!account.deleted) { labels.add(ledger.accountName(account.accountId)); ids.add(account.accountId); }
        String current = activity.getSharedPreferences("ledger_ui", Activity.MODE_PRIVATE)
                .getString("selectedAccount", "");
        // indexOf returns -1 for an id that is no longer listed, such as a deleted account, and
        // max turns that into the "All accounts" entry.
        int initial = Math.max(0, ids.indexOf(current));
        // Each selection saves the id at the same position and refreshes; it does not check
        // whether the value actually changed.
        LedgerChoice filter=new LedgerChoice(activity,"Filter by account",labels,initial);box.addView(filter);filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){activity.getSharedPreferences("ledger_ui",Activity.MODE_PRIVATE).edit().putString("selectedAccount",ids.get(position)).apply();refresh.run();}public void onNothingSelected(AdapterView<?> p){}});
        // The person picker follows the account picker's pattern: deleted people are skipped,
        // index 0 is "All people" with an empty id, and an unknown saved id falls back to 0. It
        // sits 10dp below the account picker.
        List<String> personLabels=new ArrayList<>();List<String> personIds=new ArrayList<>();personLabels.add("All people");personIds.add("");for(PersonEntity personEntity:ledger.people)if(!personEntity.deleted){personLabels.add(personEntity.name);personIds.add(personEntity.personId);}String person=activity.getSharedPreferences("ledger_ui",Activity.MODE_PRIVATE).getString("personFilter","");LedgerChoice personChoice=new LedgerChoice(activity,"Filter by person",personLabels,Math.max(0,personIds.indexOf(person)));LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,-2);pp.topMargin=Design.dp(activity,10);box.addView(personChoice,pp);personChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){activity.getSharedPreferences("ledger_ui",Activity.MODE_PRIVATE).edit().putString("personFilter",personIds.get(i)).apply();refresh.run();}public void onNothingSelected(AdapterView<?> p){}});
    }

}
