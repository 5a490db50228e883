package ru.meldator.pkcs11.jni;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Методы Провайдера, связанные с объектами и поисков
 */
@ExcludeObfuscation
public class ObjectAdapter {

    
    /**
     * Создает объект в хранилище
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сеанса
     * @param templateBuffer буфер шаблона атрибутов
     * @param attributeCount число атрибутов в шаблоне
     * @return дескриптор созданного объекта
     */
    public native long createObject(final ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer templateBuffer, int attributeCount);


    /**
     * Создает копию объект в хранилище
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сеанса
     * @param objectHandle дескриптор копируемого объекта
     * @param templateBuffer буфер шаблона атрибутов
     * @param attributeCount число атрибутов в шаблоне
     * @return дескриптор созданной копии объекта
     */
    public native long copyObject(final ByteBuffer cryptokiHandle, long sessionHandle, long objectHandle, ByteBuffer templateBuffer, int attributeCount);


    /**
     * Уничтожает объект в хранилище
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сеанса
     * @param objectHandle дескриптор уничтожемого объекта
     */
    public native void destroyObject(final ByteBuffer cryptokiHandle, long sessionHandle, long objectHandle);


    /**
     * Инициализирует операцию поиска объектов
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сеанса
     * @param templateBuffer буфер шаблона атрибутов
     * @param attributeCount число атрибутов в шаблоне
     */
    public native void findObjectsInit(final ByteBuffer cryptokiHandle, long sessionHandle, ByteBuffer templateBuffer, int attributeCount);


    /**
     * Продолжает операцию поиска объектов
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сеанса
     * @return дескриптор найденного объекта или CK_INVALID_HANDLE, если объекты
     *         закончились
     */
    public native long findObject(final ByteBuffer cryptokiHandle, long sessionHandle);


    /**
     * Завершает операцию поиска объектов
     *
     * @param cryptokiHandle состояние модуля
     * @param sessionHandle дескриптор сеанса
     */
    public native void findObjectsFinal(final ByteBuffer cryptokiHandle, long sessionHandle);

}
