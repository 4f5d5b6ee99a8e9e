package com.obvaria.v2;

import java.util.List;

/**
 * Whole-table reads and single-row writes for accounts, people and payment routes.
 */
public interface LedgerDao {
    List<AccountEntity> accounts();
    List<PersonEntity> people();
    List<PaymentRouteEntity> routes();
    void putAccount(AccountEntity account);
    void putPerson(PersonEntity person);
    void putRoute(PaymentRouteEntity route);
}
