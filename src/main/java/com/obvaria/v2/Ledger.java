/*
 * Keeps accounts, payment routes, people and transactions in memory as four lists and answers
 * questions about them: amounts in minor units, account balances, spending and income, and what is
 * still owed on lends, borrows and shared expenses. Lookups by ID scan the lists in order, and
 * debt figures come from linking each child row (repayment, write-off, forgiveness, refund) to its
 * original through originalId. validate() checks the whole set and throws IllegalArgumentException
 * through require() at the first broken rule. The load step reads the lists, the copy steps build
 * new entities, and validate must pass before a ledger is returned from clearedTransactions.
 */
package com.obvaria.v2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Ledger {
    /**
     * validate rejects any kind not in this list; label() title-cases kinds it has no special text
     * for.
     */
    static final String[] KINDS = {"EXPENSE","INCOME","TRANSFER","LEND","BORROW","FRIEND_PAID","REPAYMENT_IN","REPAYMENT_OUT","WRITE_OFF_RECEIVABLE","FORGIVE_PAYABLE","REFUND","ADJUSTMENT"};
    /**
     * These are the lists the constructor receives, not copies, so edits the caller makes to them
     * show up here.
     */
    final List<AccountEntity> accounts; final List<PaymentRouteEntity> routes; final List<PersonEntity> people; final List<TransactionEntity> transactions;
    Ledger(List<AccountEntity> a, List<PaymentRouteEntity> r, List<PersonEntity> p, List<TransactionEntity> t){accounts=a;routes=r;people=p;transactions=t;}
    /**
     * Accounts arrive sorted by position, following the DAO query; transactions come from the
     * backup query of the transaction DAO.
     */
    static Ledger load(AppDatabase db){return new Ledger(db.ledgerDao().accounts(),db.ledgerDao().routes(),db.ledgerDao().people(),db.transactionDao().getAllForBackup());}
    /**
     * Builds a ledger in which every transaction becomes a zero-amount, deleted, SYNC_PENDING row
     * with the same ID and kind. Accounts, routes and people come from a copy, so this ledger's
     * entities are not modified. validate() runs before return and throws IllegalArgumentException
     * on the first broken rule.
     */
    Ledger clearedTransactions(long now) {
        Ledger scratch = presentationCopy();
        List<TransactionEntity> cleared = new ArrayList<>();
        for (TransactionEntity source : transactions) {
            TransactionEntity item = new TransactionEntity();
            item.transactionId = source.transactionId;
            item.kind = source.kind;
            item.amount = 0;
            item.amountMinor = 0;
            item.personalMinor = 0;
            // This keeps the cleared row newer than its source even when the clock is behind: with
            // now 1000 and source updatedAt 1500 the result is 1501. addExact throws
            // ArithmeticException if the source is at Long.MAX_VALUE.
            item.updatedAt = Math.max(now, Math.addExact(source.updatedAt, 1));
            item.deleted = true;
            item.syncStatus = "SYNC_PENDING";
            cleared.add(item);
        }
        // Every cleared row is deleted, so validate checks only ID, kind and amount for them; the
        // copied accounts, people and routes get their full checks.
        Ledger result = new Ledger(scratch.accounts, scratch.routes, scratch.people, cleared);
        result.validate();
        return result;
    }
    /**
     * Builds a new entity for each row and copies its fields one by one, so setting fields on the
     * copies leaves this ledger's entities unchanged.
     */
    Ledger presentationCopy() {
        List<AccountEntity> copiedAccounts = new ArrayList<>();
        List<PaymentRouteEntity> copiedRoutes = new ArrayList<>();
        List<PersonEntity> copiedPeople = new ArrayList<>();
        List<TransactionEntity> copiedTransactions = new ArrayList<>();
        for (AccountEntity source : accounts) { AccountEntity item = new AccountEntity(); item.accountId = source.accountId; item.name = source.name; item.type = source.type; item.openingMinor = source.openingMinor; item.openingAt = source.openingAt; item.position = source.position; item.archived = source.archived; item.deleted = source.deleted; item.updatedAt = source.updatedAt; copiedAccounts.add(item); }
        for (PaymentRouteEntity source : routes) { PaymentRouteEntity item = new PaymentRouteEntity(); item.routeId = source.routeId; item.label = source.label; item.accountId = source.accountId; item.updatedAt = source.updatedAt; item.deleted = source.deleted; copiedRoutes.add(item); }
        for (PersonEntity source : people) { PersonEntity item = new PersonEntity(); item.personId = source.personId; item.name = source.name; item.archived = source.archived; item.deleted = source.deleted; item.updatedAt = source.updatedAt; copiedPeople.add(item); }
        for (TransactionEntity source : transactions) { TransactionEntity item = new TransactionEntity(); item.transactionId = source.transactionId; item.amount = source.amount; item.kind = source.kind; item.amountMinor = source.amountMinor; item.personalMinor = source.personalMinor; item.effectiveAt = source.effectiveAt; item.accountId = source.accountId; item.destinationId = source.destinationId; item.routeId = source.routeId; item.personId = source.personId; item.originalId = source.originalId; item.shares = source.shares; item.category = source.category; item.paymentMode = source.paymentMode; item.remarks = source.remarks; item.spendingType = source.spendingType; item.date = source.date; item.time = source.time; item.deviceName = source.deviceName; item.createdAt = source.createdAt; item.updatedAt = source.updatedAt; item.syncStatus = source.syncStatus; item.deleted = source.deleted; copiedTransactions.add(item); }
        return new Ledger(copiedAccounts, copiedRoutes, copiedPeople, copiedTransactions);
    }
    /**
     * Returns the later of the wall clock and current + 1, so successive updates always increase:
     * current 5000 with a clock of 3000 gives 5001.
     */
    static long nextUpdate(long current){long now=System.currentTimeMillis();long next=Math.max(now,Math.addExact(current,1));require(next<=9_000_000_000_000_000L,"Update timestamp is out of range");return next;}
    /**
     * The parse is strict and uses the default time zone. The round trip through format rejects
     * text that parses but is not written exactly in the pattern, such as a one-digit day. Any
     * failure, including a parse exception, falls back to created.
     */
    static long effectiveDate(String date,String time,long created){try{SimpleDateFormat f=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US);f.setLenient(false);String source=date+" "+time;Date d=f.parse(source);return d!=null&&f.format(d).equals(source)?d.getTime():created;}catch(Exception e){return created;}}
    /**
     * A negative amountMinor falls back to Money.legacy(amount). ADJUSTMENT keeps its stored value
     * because validate accepts any nonzero adjustment, negative ones included.
     */
    static long amount(TransactionEntity t){return t.amountMinor<0&&!"ADJUSTMENT".equals(t.kind)?Money.legacy(t.amount):t.amountMinor;}
    /**
     * A negative personalMinor means the whole amount counts as personal.
     */
    static long personal(TransactionEntity t){return t.personalMinor<0?amount(t):t.personalMinor;}
    static long at(TransactionEntity t){return t.effectiveAt>0?t.effectiveAt:effectiveDate(t.date,t.time,t.createdAt);}
    AccountEntity account(String id){for(AccountEntity a:accounts)if(a.accountId.equals(id))return a;return null;}
    PersonEntity person(String id){for(PersonEntity p:people)if(p.personId.equals(id))return p;return null;}
    TransactionEntity transaction(String id){for(TransactionEntity t:transactions)if(t.transactionId.equals(id))return t;return null;}
    /**
     * The type and up to six leading ID characters are added only when two or more non-deleted
     * accounts share this name, for example "Main · BANK · a1b2c3". A deleted account whose name
     * matches only one live account gets no suffix.
     */
    String accountName(String id){AccountEntity a=account(id);if(a==null)return "Needs account";long same=accounts.stream().filter(x->!x.deleted&&x.name.equals(a.name)).count();return a.name+(same>1?" · "+a.type+" · "+a.accountId.substring(0,Math.min(6,a.accountId.length())):"");}
    String personName(String id){PersonEntity p=person(id);return p==null?"Unknown person":p.name;}
    List<AccountEntity> activeAccounts(boolean includeCards){List<AccountEntity> out=new ArrayList<>();for(AccountEntity a:accounts)if(!a.archived&&!a.deleted&&(includeCards||!a.isCard()))out.add(a);return out;}
    /**
     * Parses a JSON object of person ID to minor amount and rejects non-numbers and fractions
     * (12.5 fails because 12.5 != 12). Every failure, including its own "Invalid friend share", is
     * wrapped, so callers always see "Invalid friend shares".
     */
    static Map<String,Long> shares(TransactionEntity t){try{JSONObject o=new JSONObject(t.shares);Map<String,Long>out=new LinkedHashMap<>();Iterator<String>it=o.keys();while(it.hasNext()){String k=it.next();Object v=o.get(k);if(!(v instanceof Number)||((Number)v).doubleValue()!=((Number)v).longValue())throw new IllegalArgumentException("Invalid friend share");out.put(k,((Number)v).longValue());}return out;}catch(Exception e){throw new IllegalArgumentException("Invalid friend shares",e);}}
    /**
     * This is net spending: refunds lower it by the user's own share, and a written-off receivable
     * counts in full.
     */
    static long expense(TransactionEntity t){if(t.deleted)return 0;switch(t.kind){case "EXPENSE":return personal(t);case "FRIEND_PAID":return personal(t);case "WRITE_OFF_RECEIVABLE":return amount(t);case "REFUND":return-personal(t);default:return 0;}}
    static long income(TransactionEntity t){return !t.deleted&&("INCOME".equals(t.kind)||"FORGIVE_PAYABLE".equals(t.kind))?amount(t):0;}
    /**
     * A transfer takes money out of its source and adds it to its destination. Other kinds affect
     * only their own account, and an empty id never matches, so unassigned expenses do not move
     * any balance. For example, an EXPENSE of 2500 on account A gives -2500 for A and 0 for every
     * other account.
     */
    static long effect(TransactionEntity t,String id){if(t.deleted)return 0;long a=amount(t);if("TRANSFER".equals(t.kind))return id.equals(t.accountId)?-a:id.equals(t.destinationId)?a:0;if(!id.equals(t.accountId)||id.isEmpty())return 0;switch(t.kind){case "INCOME":case "BORROW":case "REPAYMENT_IN":case "ADJUSTMENT":case "REFUND":return a;case "EXPENSE":case "LEND":case "REPAYMENT_OUT":return-a;default:return 0;}}
    /**
     * Only transactions dated from openingAt up to now count, so future-dated rows and rows before
     * the opening balance are left out.
     */
    long balance(AccountEntity a){long value=a.openingMinor;for(TransactionEntity t:transactions)if(at(t)>=a.openingAt&&at(t)<=System.currentTimeMillis())value=Money.add(value,effect(t,a.accountId));return value;}
    /**
     * An empty id matches every transaction.
     */
    boolean matches(TransactionEntity t,String id){return id.isEmpty()||id.equals(t.accountId)||id.equals(t.destinationId);}
    int unassigned(){int n=0;for(TransactionEntity t:transactions)if(!t.deleted&&"EXPENSE".equals(t.kind)&&t.accountId.isEmpty())n++;return n;}
    /**
     * Each friend share of an EXPENSE and each LEND is receivable; BORROW and FRIEND_PAID are
     * payable. Each item carries what is left after linked children are subtracted.
     */
    List<Owed> owed(){List<Owed>out=new ArrayList<>();for(TransactionEntity t:transactions){if(t.deleted)continue;if("EXPENSE".equals(t.kind))for(Map.Entry<String,Long>e:shares(t).entrySet())out.add(new Owed(t,e.getKey(),true,remaining(t,e.getKey(),e.getValue())));if("LEND".equals(t.kind)||"BORROW".equals(t.kind)||"FRIEND_PAID".equals(t.kind))out.add(new Owed(t,t.personId,"LEND".equals(t.kind),remaining(t,t.personId,amount(t))));}return out;}
    /**
     * A linked REFUND subtracts that person's share of the refund whatever its personId; any other
     * linked child subtracts its full amount only for the same person. Example: a LEND of 10000 to
     * P with a REPAYMENT_IN of 4000 from P leaves 6000. The result may go negative; validate
     * rejects that.
     */
    long remaining(TransactionEntity origin,String id,long total){for(TransactionEntity t:transactions){if(t.deleted||!origin.transactionId.equals(t.originalId))continue;if("REFUND".equals(t.kind))total=Money.add(total,-shares(t).getOrDefault(id,0L));else if(id.equals(t.personId))total=Money.add(total,-amount(t));}return total;}
    long owedTotal(boolean receivable){long total=0;for(Owed owed:owed())if(owed.receivable==receivable)total=Money.add(total,owed.remaining);return total;}
    /**
     * Checks run in order: accounts, people, routes, transactions, then outstanding debts, then
     * balances. The ID set is cleared between entity types, so the same ID may appear in different
     * types. Account opening dates must be positive and not in the future.
     */
    void validate(){Set<String>ids=new HashSet<>();for(AccountEntity a:accounts){require(!a.accountId.isEmpty()&&ids.add(a.accountId)&&a.name!=null&&!a.name.trim().isEmpty(),"Invalid or duplicate account");require(Arrays.asList("BANK","CASH","WALLET","CARD").contains(a.type),"Invalid account type");require(a.openingAt>0&&a.openingAt<=System.currentTimeMillis(),"Invalid starting balance date");Money.add(a.openingMinor,0);}
        ids.clear();for(PersonEntity p:people){require(!p.personId.isEmpty()&&ids.add(p.personId)&&p.name!=null&&!p.name.trim().isEmpty(),"Invalid or duplicate person");}
        // A live route must point to a live account; a deleted route may keep pointing to a
        // deleted account.
        ids.clear();for(PaymentRouteEntity r:routes){require(!r.routeId.isEmpty()&&ids.add(r.routeId)&&r.label!=null&&!r.label.trim().isEmpty(),"Invalid payment choice");require(account(r.accountId)!=null&&(r.deleted||!account(r.accountId).deleted),"Payment choice references a missing account");}
        // A deleted transaction is checked only for its ID, kind and amount range. Otherwise the
        // amount must be positive, except that an ADJUSTMENT may be any nonzero value.
        ids.clear();for(TransactionEntity t:transactions){require(!t.transactionId.isEmpty()&&ids.add(t.transactionId),"Duplicate transaction ID");require(Arrays.asList(KINDS).contains(t.kind),"Unknown transaction type");Money.add(amount(t),0);if(t.deleted)continue;require(amount(t)>0||"ADJUSTMENT".equals(t.kind)&&amount(t)!=0,"Amount must be positive");require(at(t)>0&&at(t)<=System.currentTimeMillis(),"Choose a valid date, not in the future");
            // FRIEND_PAID, write-offs and forgiveness must have no account. An EXPENSE may have
            // none, and those rows are what unassigned() counts; every other kind needs a live
            // account.
            boolean none=Arrays.asList("FRIEND_PAID","WRITE_OFF_RECEIVABLE","FORGIVE_PAYABLE").contains(t.kind);require(none||("EXPENSE".equals(t.kind)&&t.accountId.isEmpty())||(account(t.accountId)!=null&&!account(t.accountId).deleted),"Choose an account");require(!none||t.accountId.isEmpty(),"This entry must not move account money");if(!t.accountId.isEmpty())require(account(t.accountId)!=null&&!account(t.accountId).deleted,"Account is missing");
            // The route must belong to the same account the transaction uses.
            if(!t.routeId.isEmpty()){boolean linked=false;for(PaymentRouteEntity r:routes)if(r.routeId.equals(t.routeId)&&r.accountId.equals(t.accountId))linked=true;require(linked,"Payment choice is not linked to this account");}
            // The account-required check above has already ensured the account exists for these
            // kinds, so the isCard call cannot hit null.
            if(Arrays.asList("INCOME","BORROW","LEND","REPAYMENT_IN","REPAYMENT_OUT","TRANSFER").contains(t.kind))require(!account(t.accountId).isCard(),"Use a bank, cash, or wallet account");
            if("TRANSFER".equals(t.kind))require(!t.accountId.equals(t.destinationId)&&account(t.destinationId)!=null&&!account(t.destinationId).deleted,"Choose two different accounts");else require(t.destinationId.isEmpty(),"Only transfers can have a destination account");
            // Each share must name a live person and be above zero.
            Map<String,Long>sharesMap=shares(t);long shared=0;for(Map.Entry<String,Long>e:sharesMap.entrySet()){require(person(e.getKey())!=null&&!person(e.getKey()).deleted&&e.getValue()>0,"Invalid friend share");shared=Money.add(shared,e.getValue());}
            // Example: amount 9000, personal 3000 and shares {P: 6000} pass. With personalMinor
            // negative, personal equals the amount, so the shares must sum to 0.
            if("EXPENSE".equals(t.kind)||"REFUND".equals(t.kind))require(personal(t)>=0&&Money.add(personal(t),shared)==amount(t),"Your share + friend shares must equal the total");else require(sharesMap.isEmpty(),"Shares only apply to expenses and refunds");
            if(Arrays.asList("LEND","BORROW","FRIEND_PAID","REPAYMENT_IN","REPAYMENT_OUT","WRITE_OFF_RECEIVABLE","FORGIVE_PAYABLE").contains(t.kind))require(person(t.personId)!=null&&!person(t.personId).deleted,"Choose a person");
            if("FRIEND_PAID".equals(t.kind))require(personal(t)==amount(t),"Friend-paid personal expense must equal the amount");
            // Child kinds must link to a valid original; every other kind must have an empty
            // originalId.
            if(Arrays.asList("REPAYMENT_IN","REPAYMENT_OUT","WRITE_OFF_RECEIVABLE","FORGIVE_PAYABLE","REFUND").contains(t.kind))validateChild(t);else require(t.originalId.isEmpty(),"Unexpected linked transaction");
        }
        // This runs after every row has passed, so it catches children whose combined total goes
        // past the original.
        for(Owed o:owed())require(o.remaining>=0,"Repayments/refunds exceed the outstanding amount. Correct linked entries first.");
        // The balance results are discarded; the calls only run the Money.add sums over every
        // transaction so that any exception from them is raised here.
        for(AccountEntity a:accounts)if(!a.deleted)balance(a);
    }
    /**
     * For a REFUND, all live refunds of the same expense, including this one, are added up. The
     * user's total may not pass the original personal share, and no friend's total may pass that
     * friend's original share: two refunds of 2000 against a personal share of 3000 fail.
     * REPAYMENT_IN and WRITE_OFF_RECEIVABLE need a LEND, or an EXPENSE that shares with the
     * person. REPAYMENT_OUT and FORGIVE_PAYABLE need a BORROW or FRIEND_PAID by the same person,
     * and a LEND also needs the same person.
     */
    private void validateChild(TransactionEntity t){TransactionEntity o=transaction(t.originalId);require(o!=null&&!o.deleted&&!o.transactionId.equals(t.transactionId),"Linked entry is missing or deleted");require(at(t)>=at(o),"A repayment or refund cannot predate its original entry");if("REFUND".equals(t.kind)){require("EXPENSE".equals(o.kind),"Only an expense can be refunded");long mine=0;Map<String,Long>friends=new HashMap<>();for(TransactionEntity r:transactions)if(!r.deleted&&"REFUND".equals(r.kind)&&o.transactionId.equals(r.originalId)){mine=Money.add(mine,personal(r));for(Map.Entry<String,Long>e:shares(r).entrySet())friends.put(e.getKey(),Money.add(friends.getOrDefault(e.getKey(),0L),e.getValue()));}require(mine<=personal(o),"Refund exceeds your original share");for(Map.Entry<String,Long>e:friends.entrySet())require(e.getValue()<=shares(o).getOrDefault(e.getKey(),0L),"Refund exceeds a friend's original share");return;}boolean receivable="LEND".equals(o.kind)||("EXPENSE".equals(o.kind)&&shares(o).containsKey(t.personId));boolean payable=("BORROW".equals(o.kind)||"FRIEND_PAID".equals(o.kind))&&o.personId.equals(t.personId);boolean in="REPAYMENT_IN".equals(t.kind)||"WRITE_OFF_RECEIVABLE".equals(t.kind);require(in?receivable:payable,"Repayment direction or person does not match the original item");if("LEND".equals(o.kind))require(o.personId.equals(t.personId),"Wrong person for repayment");}
    static void require(boolean ok,String message){if(!ok)throw new IllegalArgumentException(message);}
    /**
     * Kinds without a special label become title case, so "TRANSFER" shows as "Transfer".
     */
    static String label(TransactionEntity t){switch(t.kind){case "REPAYMENT_IN":return "Repayment received";case "REPAYMENT_OUT":return "Repayment sent";case "WRITE_OFF_RECEIVABLE":return "Debt written off";case "FORGIVE_PAYABLE":return "Debt forgiven";case "FRIEND_PAID":return "Friend paid";default:return t.kind.substring(0,1)+t.kind.substring(1).toLowerCase(Locale.US);}}
    /**
     * receivable is true for amounts others owe the user (expense shares and lends); remaining is
     * the original amount less linked children.
     */
    static final class Owed{final TransactionEntity origin;final String personId;final boolean receivable;final long remaining;Owed(TransactionEntity o,String p,boolean r,long m){origin=o;personId=p;receivable=r;remaining=m;}}
}
