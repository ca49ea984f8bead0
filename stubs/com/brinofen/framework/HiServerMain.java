package com.brinofen.framework;

import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerEventListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform server that loads the components, doing its part and no more:
 * <pre>
 * atc CLASS [NAME=VALUE...]                 execute, print the return code and the ETF body
 * handler CLASS[,CLASS...] [NAME=VALUE...]  process the body of standard input, write the result
 * listener CLASS [NAME=VALUE...]            serverInit, serverStart
 * </pre>
 * ETF.&lt;path&gt;= sets a node of the ETF body, HEAD.&lt;name&gt;= a head item, CTX.&lt;name&gt;= a
 * server context property; other names are arguments (atc) or are set through the setters.
 */
public class HiServerMain {

	public static void main(String[] args) throws Exception {
		Logger log = HiLog.getLogger("SVR.trc");
		HiContext server = new HiContext();
		server.setProperty("SVR.name", "SXPAY");
		server.setProperty("SVR.log", log);
		HiContext.setCurrentContext(server);
		HiMessage msg = new HiMessage("SXPAY", "PLTIN0");
		HiETF etf = HiETFFactory.createETF();
		msg.setBody(etf);
		Map<String, String> props = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(name.length() + 1);
			if (name.startsWith("ETF.")) {
				etf.setGrandChildNode(name.substring(4), value);
			} else if (name.startsWith("HEAD.")) {
				msg.setHeadItem(name.substring(5), value);
			} else if (name.startsWith("CTX.")) {
				server.setProperty(name.substring(4), value);
			} else {
				props.put(name, value);
			}
		}
		HiMessageContext ctx = new HiMessageContext(server);
		ctx.setCurrentMsg(msg);
		ServerEvent event = new ServerEvent(log, server);
		List<Object> parts = new ArrayList<>();
		for (String name : args[1].split(",")) {
			parts.add(Class.forName(name).getDeclaredConstructor().newInstance());
		}
		if ("atc".equals(args[0])) {
			HiATLParam param = new HiATLParam();
			param.putAll(props);
			Object atc = parts.get(0);
			Method execute = atc.getClass().getMethod("execute", HiATLParam.class, HiMessageContext.class);
			System.out.println("return " + execute.invoke(atc, param, ctx));
			System.out.println(msg.getETFBody());
			return;
		}
		for (Object part : parts) {
			set(part, props);
			if (part instanceof IServerInitListener)
				((IServerInitListener) part).serverInit(event);
		}
		try {
			if ("listener".equals(args[0])) {
				((IServerEventListener) parts.get(0)).serverStart(event);
				return;
			}
			msg.setBody(new HiByteBuffer(System.in.readAllBytes()));
			for (Object part : parts)
				((IHandler) part).process(ctx);
			System.out.write(((HiByteBuffer) msg.getBody()).getBytes());
			System.out.println();
		} finally {
			for (Object part : parts)
				if (part instanceof IServerDestroyListener)
					((IServerDestroyListener) part).serverDestroy(event);
		}
	}

	// calls setName(value) where the component has it, with an int where it takes one
	private static void set(Object part, Map<String, String> props) throws Exception {
		for (Map.Entry<String, String> prop : props.entrySet()) {
			for (Method m : part.getClass().getMethods()) {
				if (m.getName().equalsIgnoreCase("set" + prop.getKey()) && m.getParameterCount() == 1) {
					Object value = prop.getValue();
					if (m.getParameterTypes()[0] == int.class)
						value = Integer.valueOf(prop.getValue());
					m.invoke(part, value);
				}
			}
		}
	}
}
