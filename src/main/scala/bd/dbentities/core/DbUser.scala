package bd.dbentities.core

import bd.dbentities.query.QueryClient

/**
 * A logged-in user and the clients that act for them.
 */
class DbUser(val name: String, val dataStore: DataStore, val queryClient: QueryClient, val resourceStore: ResourceStore)
