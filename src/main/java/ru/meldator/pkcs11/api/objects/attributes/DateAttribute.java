/*
 * Holds a calendar date as separate day, month and year numbers and converts it to and from three
 * fixed-width digit strings. The year takes 4 characters, then the month 2, then the day 2, in
 * that order both when read and when written. Month is stored 1-based, so the conversions to and
 * from Calendar shift it by one. Equality, hash code and text use only the three numbers, never a
 * time of day.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import java.util.Calendar;
import java.util.Date;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;

/**
 * Атрибут типа {@link CkDataType#CK_DATE}.
 *
 */
@ExcludeObfuscation
public abstract class DateAttribute implements WritableAttribute {

    /** Знаечение месяца. */
    private int month;

    /** Значение года. */
    private int year;

    /** Значение дня. */
    private int day;

    /**
     * Конструктор аттрибута с заданным значением.
     *
     * @param value значение
     */
    DateAttribute(final Date value) {
        // Uses the default time zone, so the day taken from a Date depends on where the code runs.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);

        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so January is stored as 1.
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.year = calendar.get(Calendar.YEAR);
    }

    /**
     * Конструктор аттрибута с чтением из буфера.
     *
     * @param buffer буфер
     */
    protected DateAttribute(final NativeBuffer buffer) {
        // Reads year, month and day in that order; parseInt throws NumberFormatException if any
        // field is not digits, for example a blank date.
        this.year = Integer.parseInt(buffer.readString(CkDataType.CK_CHAR, 4));
        this.month = Integer.parseInt(buffer.readString(CkDataType.CK_CHAR, 2));
        this.day = Integer.parseInt(buffer.readString(CkDataType.CK_CHAR, 2));
    }

    /**
     * Значение аттрибута.
     *
     * @return дата
     */
    public final Date getValue() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond fields, so the result is
        // midnight instead of keeping the current time of day.
        calendar.clear();
        calendar.set(Calendar.YEAR, this.year);
        // Turns the stored 1-based month back into Calendar's 0-based one.
        calendar.set(Calendar.MONTH, this.month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, this.day);

        return calendar.getTime();
    }

    /** {@inheritDoc} */
    @Override
    public final void write(final NativeBuffer buffer) {
        // Zero padding keeps the widths fixed: a month of 3 is written as 03, and a year of 7 as
        // 0007.
        buffer.writeString(CkDataType.CK_CHAR, String.format("%04d", this.year));
        buffer.writeString(CkDataType.CK_CHAR, String.format("%02d", this.month));
        buffer.writeString(CkDataType.CK_CHAR, String.format("%02d", this.day));
    }

    /** {@inheritDoc} */
    @Override
    public final int getSizeOfValue() {
        // The size comes from CK_DATE and must match the 4 + 2 + 2 characters that write emits.
        return CkDataType.CK_DATE.computeSize();
    }

    /**
     * Сравнение.
     *
     * @param o объект для сравнения
     * @return флаг эквивалентности объектов
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o != null) && (this.getClass() == o.getClass())) {
            final DateAttribute dateAttribute = (DateAttribute) o;
            return this.day == dateAttribute.day &&
                    this.month == dateAttribute.month &&
                    this.year == dateAttribute.year;
        }
        return false;
    }

    /**
     * Хэш-код объекта.
     *
     * @return значение таблицы
     */
    @Override
    public final int hashCode() {
        // Combines the fields with multiplier 31, in the same day, month, year order used by
        // equals.
        int result = this.day;
        result = result * 31 + this.month;
        return result * 31 + this.year;
    }

    /**
     * Представление текста об атрибуте.
     *
     * @return текст
     */
    @Override
    public final String toString() {
        return String.format("%s(%02d/%02d/%04d)", this.getClass().getSimpleName(), this.day, this.month, this.year);
    }
}
