package com.example.testjs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * The app's start here: MainActivity under Robolectric. Prints each page call that Java makes,
 * then reads one bridge call a line from standard input ("method" or "method argument"; sendFunc
 * takes two) and calls it on "API" as the page would, until the end of input.
 */
public class Start extends AppHarness {
    private int printed = 0;

    public static void main(String[] args) {
        JUnitCore.runClasses(Start.class).getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        start();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String[] words = line.trim().split(" ", 2);
            Object[] arguments = words.length == 1 ? new Object[0]
                    : words[0].equals("sendFunc") ? words[1].split(" ", 2) : new Object[]{words[1]};
            System.out.println("> " + line.trim());
            try {
                for (Method method : MyJavaScriptInterface.class.getMethods()) {
                    if (method.getName().equals(words[0]) && method.getParameterCount() == arguments.length) {
                        method.invoke(api, arguments);
                    }
                }
            } catch (Exception e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            settle();
            print();
        }
    }

    private void print() {
        synchronized (page) {
            for (; printed < page.size(); printed++) System.out.println(page.get(printed));
        }
    }
}
