/*
 * Builds selects over the outbox Messages entity: the caller's builder shapes the query first,
 * then a filter on the configured deployment app ID is added when one is set.
 */
package com.sap.cds.services.impl.outbox.persistence;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.services.impl.outbox.Messages_;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.model.CqnUtils;

import java.util.function.Function;

public class OutboxQueries {

  public static Select<Messages_> messagesQuery(
      CdsRuntime runtime, Function<Select<Messages_>, Select<Messages_>> builder) {
    final Select<Messages_> select = builder.apply(Select.from(Messages_.class));

    final String appid =
        runtime
            .getEnvironment()
            .getCdsProperties()
            .getEnvironment()
            .getDeployment()
            .getAppid();

    // Without an app ID the query stays unfiltered and reads rows of any appid.
    if (appid != null) {
      return CqnUtils.addWhere(select, CQL.get("appid").eq(appid));
    }
    return select;
  }
}
