package com.garrolor.android.cards

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(
    value = ["androidx.room.RoomProcessor"],
)
@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"],
)
public class StackDao_Impl(
    __db: RoomDatabase,
) : StackDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfCardEntity: EntityInsertAdapter<CardEntity>

  private val __insertAdapterOfAppliedDeliveryEntity: EntityInsertAdapter<AppliedDeliveryEntity>

  private val __updateAdapterOfCardEntity: EntityDeleteOrUpdateAdapter<CardEntity>

  private val __upsertAdapterOfStackEntity: EntityUpsertAdapter<StackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCardEntity = object : EntityInsertAdapter<CardEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `cards` (`stackId`,`cardId`,`frontPrimary`,`frontSecondary`,`backPrimary`,`backSecondary`,`position`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindText(1, entity.stackId)
        statement.bindText(2, entity.cardId)
        statement.bindText(3, entity.frontPrimary)
        val _tmpFrontSecondary: String? = entity.frontSecondary
        if (_tmpFrontSecondary == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFrontSecondary)
        }
        val _tmpBackPrimary: String? = entity.backPrimary
        if (_tmpBackPrimary == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBackPrimary)
        }
        val _tmpBackSecondary: String? = entity.backSecondary
        if (_tmpBackSecondary == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBackSecondary)
        }
        statement.bindLong(7, entity.position.toLong())
      }
    }
    this.__insertAdapterOfAppliedDeliveryEntity = object :
        EntityInsertAdapter<AppliedDeliveryEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `applied_deliveries` (`eventId`,`operationId`,`stackId`,`appliedAtEpochSeconds`,`outcome`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppliedDeliveryEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.stackId)
        statement.bindLong(4, entity.appliedAtEpochSeconds)
        statement.bindText(5, entity.outcome)
      }
    }
    this.__updateAdapterOfCardEntity = object : EntityDeleteOrUpdateAdapter<CardEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `cards` SET `stackId` = ?,`cardId` = ?,`frontPrimary` = ?,`frontSecondary` = ?,`backPrimary` = ?,`backSecondary` = ?,`position` = ? WHERE `stackId` = ? AND `cardId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindText(1, entity.stackId)
        statement.bindText(2, entity.cardId)
        statement.bindText(3, entity.frontPrimary)
        val _tmpFrontSecondary: String? = entity.frontSecondary
        if (_tmpFrontSecondary == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFrontSecondary)
        }
        val _tmpBackPrimary: String? = entity.backPrimary
        if (_tmpBackPrimary == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBackPrimary)
        }
        val _tmpBackSecondary: String? = entity.backSecondary
        if (_tmpBackSecondary == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBackSecondary)
        }
        statement.bindLong(7, entity.position.toLong())
        statement.bindText(8, entity.stackId)
        statement.bindText(9, entity.cardId)
      }
    }
    this.__upsertAdapterOfStackEntity = EntityUpsertAdapter<StackEntity>(
        object : EntityInsertAdapter<StackEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `stacks` (`stackId`,`title`,`updatedAtEpochSeconds`) VALUES (?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: StackEntity) {
            statement.bindText(1, entity.stackId)
            statement.bindText(2, entity.title)
            statement.bindLong(3, entity.updatedAtEpochSeconds)
          }
        }, object : EntityDeleteOrUpdateAdapter<StackEntity>() {
      protected override fun createQuery(): String = "UPDATE `stacks` SET `stackId` = ?,`title` = ?,`updatedAtEpochSeconds` = ? WHERE `stackId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StackEntity) {
        statement.bindText(1, entity.stackId)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.updatedAtEpochSeconds)
        statement.bindText(4, entity.stackId)
      }
    })
  }

  protected override suspend fun insertCards(cards: List<CardEntity>): Unit = performSuspending(__db, false, true) { __connection ->
    __insertAdapterOfCardEntity.insert(__connection, cards)
  }

  protected override suspend fun recordApplied(delivery: AppliedDeliveryEntity): Unit = performSuspending(__db, false, true) { __connection ->
    __insertAdapterOfAppliedDeliveryEntity.insert(__connection, delivery)
  }

  protected override suspend fun updateCard(card: CardEntity): Int = performSuspending(__db, false, true) { __connection ->
    var _result: Int = 0
    _result += __updateAdapterOfCardEntity.handle(__connection, card)
    _result
  }

  // Runs the base implementation inside a single transaction.
  public override suspend fun apply(envelope: DeliveryEnvelope, appliedAtEpochSeconds: Long): StackApplyResult = performInTransactionSuspending(__db) {
    super@StackDao_Impl.apply(envelope, appliedAtEpochSeconds)
  }

  public override suspend fun applySnapshot(envelope: DeliveryEnvelope, appliedAtEpochSeconds: Long): Boolean = performInTransactionSuspending(__db) {
    super@StackDao_Impl.applySnapshot(envelope, appliedAtEpochSeconds)
  }

  public override suspend fun saveLocalCard(
    stackId: String,
    cardId: String,
    front: CardSide,
    back: CardSide?,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db) {
    super@StackDao_Impl.saveLocalCard(stackId, cardId, front, back, updatedAt)
  }

  protected override suspend fun upsertStack(stack: StackEntity): Unit = performSuspending(__db, false, true) { __connection ->
    __upsertAdapterOfStackEntity.upsert(__connection, stack)
  }

  public override fun observeLibrary(): Flow<List<StackWithCards>> {
    val _sql: String = "SELECT * FROM stacks ORDER BY title COLLATE NOCASE, stackId"
    return createFlow(__db, true, arrayOf("cards", "stacks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUpdatedAtEpochSeconds: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochSeconds")
        val _collectionCards: ArrayMap<String, MutableList<CardEntity>> = ArrayMap<String, MutableList<CardEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfStackId)
          if (!_collectionCards.containsKey(_tmpKey)) {
            _collectionCards.put(_tmpKey, mutableListOf())
          }
        }
        _stmt.reset()
        __fetchRelationshipcardsAscomGarrolorAndroidCardsCardEntity(_connection, _collectionCards)
        val _result: MutableList<StackWithCards> = mutableListOf()
        while (_stmt.step()) {
          val _item: StackWithCards
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUpdatedAtEpochSeconds: Long
          _tmpUpdatedAtEpochSeconds = _stmt.getLong(_columnIndexOfUpdatedAtEpochSeconds)
          val _tmpStack: StackEntity = StackEntity(_tmpStackId,_tmpTitle,_tmpUpdatedAtEpochSeconds)
          val _tmpCardsCollection: MutableList<CardEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfStackId)
          _tmpCardsCollection = _collectionCards.getValue(_tmpKey_1)
          _item = StackWithCards(_tmpStack,_tmpCardsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeStacks(): Flow<List<StackEntity>> {
    val _sql: String = "SELECT * FROM stacks ORDER BY title COLLATE NOCASE, stackId"
    return createFlow(__db, false, arrayOf("stacks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUpdatedAtEpochSeconds: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochSeconds")
        val _result: MutableList<StackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StackEntity
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUpdatedAtEpochSeconds: Long
          _tmpUpdatedAtEpochSeconds = _stmt.getLong(_columnIndexOfUpdatedAtEpochSeconds)
          _item = StackEntity(_tmpStackId,_tmpTitle,_tmpUpdatedAtEpochSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCards(stackId: String): Flow<List<CardEntity>> {
    val _sql: String = "SELECT * FROM cards WHERE stackId = ? ORDER BY position"
    return createFlow(__db, false, arrayOf("cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfFrontPrimary: Int = getColumnIndexOrThrow(_stmt, "frontPrimary")
        val _columnIndexOfFrontSecondary: Int = getColumnIndexOrThrow(_stmt, "frontSecondary")
        val _columnIndexOfBackPrimary: Int = getColumnIndexOrThrow(_stmt, "backPrimary")
        val _columnIndexOfBackSecondary: Int = getColumnIndexOrThrow(_stmt, "backSecondary")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<CardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CardEntity
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpCardId: String
          _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          val _tmpFrontPrimary: String
          _tmpFrontPrimary = _stmt.getText(_columnIndexOfFrontPrimary)
          val _tmpFrontSecondary: String?
          if (_stmt.isNull(_columnIndexOfFrontSecondary)) {
            _tmpFrontSecondary = null
          } else {
            _tmpFrontSecondary = _stmt.getText(_columnIndexOfFrontSecondary)
          }
          val _tmpBackPrimary: String?
          if (_stmt.isNull(_columnIndexOfBackPrimary)) {
            _tmpBackPrimary = null
          } else {
            _tmpBackPrimary = _stmt.getText(_columnIndexOfBackPrimary)
          }
          val _tmpBackSecondary: String?
          if (_stmt.isNull(_columnIndexOfBackSecondary)) {
            _tmpBackSecondary = null
          } else {
            _tmpBackSecondary = _stmt.getText(_columnIndexOfBackSecondary)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = CardEntity(_tmpStackId,_tmpCardId,_tmpFrontPrimary,_tmpFrontSecondary,_tmpBackPrimary,_tmpBackSecondary,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun stack(stackId: String): StackEntity? {
    val _sql: String = "SELECT * FROM stacks WHERE stackId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUpdatedAtEpochSeconds: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochSeconds")
        val _result: StackEntity?
        if (_stmt.step()) {
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUpdatedAtEpochSeconds: Long
          _tmpUpdatedAtEpochSeconds = _stmt.getLong(_columnIndexOfUpdatedAtEpochSeconds)
          _result = StackEntity(_tmpStackId,_tmpTitle,_tmpUpdatedAtEpochSeconds)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun cards(stackId: String): List<CardEntity> {
    val _sql: String = "SELECT * FROM cards WHERE stackId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfFrontPrimary: Int = getColumnIndexOrThrow(_stmt, "frontPrimary")
        val _columnIndexOfFrontSecondary: Int = getColumnIndexOrThrow(_stmt, "frontSecondary")
        val _columnIndexOfBackPrimary: Int = getColumnIndexOrThrow(_stmt, "backPrimary")
        val _columnIndexOfBackSecondary: Int = getColumnIndexOrThrow(_stmt, "backSecondary")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<CardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CardEntity
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpCardId: String
          _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          val _tmpFrontPrimary: String
          _tmpFrontPrimary = _stmt.getText(_columnIndexOfFrontPrimary)
          val _tmpFrontSecondary: String?
          if (_stmt.isNull(_columnIndexOfFrontSecondary)) {
            _tmpFrontSecondary = null
          } else {
            _tmpFrontSecondary = _stmt.getText(_columnIndexOfFrontSecondary)
          }
          val _tmpBackPrimary: String?
          if (_stmt.isNull(_columnIndexOfBackPrimary)) {
            _tmpBackPrimary = null
          } else {
            _tmpBackPrimary = _stmt.getText(_columnIndexOfBackPrimary)
          }
          val _tmpBackSecondary: String?
          if (_stmt.isNull(_columnIndexOfBackSecondary)) {
            _tmpBackSecondary = null
          } else {
            _tmpBackSecondary = _stmt.getText(_columnIndexOfBackSecondary)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = CardEntity(_tmpStackId,_tmpCardId,_tmpFrontPrimary,_tmpFrontSecondary,_tmpBackPrimary,_tmpBackSecondary,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun card(stackId: String, cardId: String): CardEntity? {
    val _sql: String = "SELECT * FROM cards WHERE stackId = ? AND cardId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        _argIndex = 2
        _stmt.bindText(_argIndex, cardId)
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfFrontPrimary: Int = getColumnIndexOrThrow(_stmt, "frontPrimary")
        val _columnIndexOfFrontSecondary: Int = getColumnIndexOrThrow(_stmt, "frontSecondary")
        val _columnIndexOfBackPrimary: Int = getColumnIndexOrThrow(_stmt, "backPrimary")
        val _columnIndexOfBackSecondary: Int = getColumnIndexOrThrow(_stmt, "backSecondary")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: CardEntity?
        if (_stmt.step()) {
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpCardId: String
          _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          val _tmpFrontPrimary: String
          _tmpFrontPrimary = _stmt.getText(_columnIndexOfFrontPrimary)
          val _tmpFrontSecondary: String?
          if (_stmt.isNull(_columnIndexOfFrontSecondary)) {
            _tmpFrontSecondary = null
          } else {
            _tmpFrontSecondary = _stmt.getText(_columnIndexOfFrontSecondary)
          }
          val _tmpBackPrimary: String?
          if (_stmt.isNull(_columnIndexOfBackPrimary)) {
            _tmpBackPrimary = null
          } else {
            _tmpBackPrimary = _stmt.getText(_columnIndexOfBackPrimary)
          }
          val _tmpBackSecondary: String?
          if (_stmt.isNull(_columnIndexOfBackSecondary)) {
            _tmpBackSecondary = null
          } else {
            _tmpBackSecondary = _stmt.getText(_columnIndexOfBackSecondary)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _result = CardEntity(_tmpStackId,_tmpCardId,_tmpFrontPrimary,_tmpFrontSecondary,_tmpBackPrimary,_tmpBackSecondary,_tmpPosition)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun appliedEvent(eventId: String): AppliedDeliveryEntity? {
    val _sql: String = "SELECT * FROM applied_deliveries WHERE eventId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfStackId: Int = getColumnIndexOrThrow(_stmt, "stackId")
        val _columnIndexOfAppliedAtEpochSeconds: Int = getColumnIndexOrThrow(_stmt,
            "appliedAtEpochSeconds")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _result: AppliedDeliveryEntity?
        if (_stmt.step()) {
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpAppliedAtEpochSeconds: Long
          _tmpAppliedAtEpochSeconds = _stmt.getLong(_columnIndexOfAppliedAtEpochSeconds)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          _result = AppliedDeliveryEntity(_tmpEventId,_tmpOperationId,_tmpStackId,_tmpAppliedAtEpochSeconds,_tmpOutcome)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun cardCount(stackId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM cards WHERE stackId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun hasCard(stackId: String, cardId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM cards WHERE stackId = ? AND cardId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        _argIndex = 2
        _stmt.bindText(_argIndex, cardId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun deleteCards(stackId: String) {
    val _sql: String = "DELETE FROM cards WHERE stackId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun deleteCard(stackId: String, cardId: String): Int {
    val _sql: String = "DELETE FROM cards WHERE stackId = ? AND cardId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        _argIndex = 2
        _stmt.bindText(_argIndex, cardId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun renameStack(
    stackId: String,
    title: String,
    updatedAt: Long,
  ): Int {
    val _sql: String = "UPDATE stacks SET title = ?, updatedAtEpochSeconds = ? WHERE stackId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, stackId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun touchStack(stackId: String, updatedAt: Long) {
    val _sql: String = "UPDATE stacks SET updatedAtEpochSeconds = ? WHERE stackId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, stackId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun deleteStack(stackId: String): Int {
    val _sql: String = "DELETE FROM stacks WHERE stackId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stackId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __fetchRelationshipcardsAscomGarrolorAndroidCardsCardEntity(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<CardEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    if (__mapKeySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipcardsAscomGarrolorAndroidCardsCardEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `stackId`,`cardId`,`frontPrimary`,`frontSecondary`,`backPrimary`,`backSecondary`,`position` FROM `cards` WHERE `stackId` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "stackId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfStackId: Int = 0
      val _columnIndexOfCardId: Int = 1
      val _columnIndexOfFrontPrimary: Int = 2
      val _columnIndexOfFrontSecondary: Int = 3
      val _columnIndexOfBackPrimary: Int = 4
      val _columnIndexOfBackSecondary: Int = 5
      val _columnIndexOfPosition: Int = 6
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<CardEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: CardEntity
          val _tmpStackId: String
          _tmpStackId = _stmt.getText(_columnIndexOfStackId)
          val _tmpCardId: String
          _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          val _tmpFrontPrimary: String
          _tmpFrontPrimary = _stmt.getText(_columnIndexOfFrontPrimary)
          val _tmpFrontSecondary: String?
          if (_stmt.isNull(_columnIndexOfFrontSecondary)) {
            _tmpFrontSecondary = null
          } else {
            _tmpFrontSecondary = _stmt.getText(_columnIndexOfFrontSecondary)
          }
          val _tmpBackPrimary: String?
          if (_stmt.isNull(_columnIndexOfBackPrimary)) {
            _tmpBackPrimary = null
          } else {
            _tmpBackPrimary = _stmt.getText(_columnIndexOfBackPrimary)
          }
          val _tmpBackSecondary: String?
          if (_stmt.isNull(_columnIndexOfBackSecondary)) {
            _tmpBackSecondary = null
          } else {
            _tmpBackSecondary = _stmt.getText(_columnIndexOfBackSecondary)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item_1 = CardEntity(_tmpStackId,_tmpCardId,_tmpFrontPrimary,_tmpFrontSecondary,_tmpBackPrimary,_tmpBackSecondary,_tmpPosition)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
