/*
 * Holds the methods the tests publish and call over SOAP, one kind of value each: primitives,
 * string and int arrays, an enum, a struct, dates and an exception. The names in TinyWSParams
 * match the argument elements that the raw envelopes in the tests use, such as a and b for add.
 */
package tinyws.sample;

import java.util.Date;

import net.cyvano.tinyws.annotation.TinyWSDoc;
import net.cyvano.tinyws.annotation.TinyWSParams;

/**
 * The application that the integration tests upload and call.
 */
@TinyWSDoc("Sample application of the integration tests")
public class Sample {

    public enum Color { RED, GREEN, BLUE }

    /** A struct with a public field and a bean property. */
    public static class Person {
        public String name;
        private int age;

        public Person() {
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }

    @TinyWSDoc("Adds two numbers")
    @TinyWSParams({ "a", "b" })
    public static int add(int a, int b) {
        return a + b;
    }

    @TinyWSParams("words")
    public String[] reverse(String[] words) {
        String[] result = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            result[i] = words[words.length - 1 - i];
        }
        return result;
    }

    @TinyWSParams("numbers")
    public int[] squares(int[] numbers) {
        int[] result = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Works element by element in int arithmetic, so a square beyond the int range wraps
            // round.
            result[i] = numbers[i] * numbers[i];
        }
        return result;
    }

    @TinyWSParams("person")
    public Person birthday(Person person) {
        // Changes the received object in place and returns it.
        person.name = person.name.toUpperCase();
        person.setAge(person.getAge() + 1);
        return person;
    }

    @TinyWSParams("color")
    public Color next(Color color) {
        // Wraps round at the end: BLUE has ordinal 2, (2 + 1) % 3 is 0, giving RED.
        return Color.values()[(color.ordinal() + 1) % Color.values().length];
    }

    @TinyWSParams("date")
    public Date nextDay(Date date) {
        // Adds exactly 86,400,000 ms, one day of absolute time, with no calendar or time zone
        // involved.
        return new Date(date.getTime() + 24L * 3600 * 1000);
    }

    @TinyWSParams("message")
    public void fail(String message) throws Exception {
        // The checked exception is thrown on every call and carries its message to the caller.
        throw new Exception(message);
    }
}
