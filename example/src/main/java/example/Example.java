package example;

import java.util.Map;

import com.sap.cds.services.EventContext;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.handler.annotations.On;
import com.sap.cds.services.handler.annotations.ServiceName;
import com.sap.cds.services.impl.environment.SimplePropertiesProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

/**
 * A caller of the library: starts a runtime from a CSN model, whose service the runtime creates,
 * hands in a handler class for it, emits the service's action and prints what came back.
 */
public class Example {

	@ServiceName("GreetingService")
	public static class GreetingHandler implements EventHandler {

		@On(event = "greet")
		public String greet(EventContext context) {
			return "Hello, " + context.get("name") + "!";
		}
	}

	public static void main(String[] args) {
		CdsRuntime runtime = CdsRuntimeConfigurer.create(new SimplePropertiesProvider(Map.of())).cdsModel("example.csn")
				.serviceConfigurations().eventHandlerConfigurations().eventHandler(new GreetingHandler())
				.providerConfigurations().complete();

		EventContext context = EventContext.create("greet", null);
		context.put("name", args.length > 0 ? args[0] : "world");
		runtime.getServiceCatalog().getService("GreetingService").emit(context);
		System.out.println(context.get("result"));
	}
}
