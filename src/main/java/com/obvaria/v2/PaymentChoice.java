/*
 * Flattens a ledger's active accounts and its usable payment routes into one list of pickable
 * entries, each carrying the account it books to and, for a route, the route id. Account ids are
 * prefixed "a:" and route ids "r:", so an account and a route with the same raw id stay distinct.
 */
package com.obvaria.v2;

import java.util.ArrayList;
import java.util.List;

final class PaymentChoice {
  final String id,label,accountId,routeId;
  PaymentChoice(String id,String label,String accountId,String routeId){this.id=id;this.label=label;this.accountId=accountId;this.routeId=routeId;}
  static List<PaymentChoice>list(Ledger l,boolean credit){
    List<PaymentChoice>out=new ArrayList<>();
    for(AccountEntity a:l.activeAccounts(credit))out.add(new PaymentChoice("a:"+a.accountId,l.accountName(a.accountId),a.accountId,""));
    // A route is kept only when the route and its account are both undeleted and the account is
    // not archived. Routes on card accounts are kept only when credit is true.
    for(PaymentRouteEntity r:l.routes){AccountEntity a=l.account(r.accountId);if(!r.deleted&&a!=null&&!a.deleted&&!a.archived&&(credit||!a.isCard()))out.add(new PaymentChoice("r:"+r.routeId,r.label+" · "+l.accountName(a.accountId),a.accountId,r.routeId));}
    return out;
  }
  /**
   * Returns the label, so adapters that display the object show readable text.
   */
  @Override public String toString(){return label;}
}
