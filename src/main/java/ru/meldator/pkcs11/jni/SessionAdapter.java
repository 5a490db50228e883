package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Методы управления сеансом работы с токеном и учета пользователей
 */
@ExcludeObfuscation
public class SessionAdapter {
    

    /**
     * Открывает сессию с токеном
     *
     * @param cryptokiHandle состояние модуля
     * @param slotHandle дескриптор слота
     * @param flags параметры сессии
     * @return дескриптор сессии
     * @throws PKCS11Exception при ошибке
     */
    public native long openSession(final ByteBuffer cryptokiHandle, long slotHandle, int flags) throws PKCS11Exception;


    /**
     * Загружает информацию о сессии
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сессии
     * @param buffer буфер CK_SESSION_INFO
     */
    public native void loadSessionInfo(final ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer buffer);


    /**
     * Устанавливает в токене новый PIN
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сессии
     * @param buffer адрес буфера в памяти Cryptoki (не путать с java native code address)
     * @param bufferSize размер буфера в памяти Cryptoki в байтах
     * @throws PKCS11Exception при ошибке
     */
    public native void initWithPIN(final ByteBuffer cryptokiHandle, long sessionHandle, final ByteBuffer buffer, int bufferSize) throws PKCS11Exception;


    /**
     * Изменяет PIN токена
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сессии
     * @param oldBuffer адрес прежнего PIN в памяти Cryptoki (не путать с java native code address)
     * @param oldLength длина прежнего PIN в байтах
     * @param newBuffer адрес нового PIN в памяти Cryptoki (не путать с java native code address)
     * @param newLength длина нового PIN в байтах
     * @throws PKCS11Exception при ошибке
     */
    public native void setPIN(final ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer oldBuffer, int oldLength, ByteBuffer newBuffer, int newLength)
            throws PKCS11Exception;


    /**
     * Выполняет входа для авторизации пользователя на токене
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сессии
     * @param userType тип пользователя
     * @param buffer адрес буфера PIN в памяти Cryptoki (не путать с java native code address)
     * @param bufferSize размер PIN в байтах
     * @throws PKCS11Exception при ошибке
     */
    public native void login(final ByteBuffer cryptokiHandle, long sessionHandle, int userType, ByteBuffer buffer, int bufferSize)
            throws PKCS11Exception;


    /**
     * Выполняет выход для деавторизации авторизованного пользователя на токене
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сессии
     * @throws PKCS11Exception при ошибке
     */
    public native void logout(final ByteBuffer cryptokiHandle, long sessionHandle) throws PKCS11Exception;


    /**
     * Закрывает сессию
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сессии
     * @throws PKCS11Exception при ошибке
     */
    public native void closeSession(final ByteBuffer cryptokiHandle, long sessionHandle) throws PKCS11Exception;


}
